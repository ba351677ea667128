package io.valdara.videotomp3.helpers

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import billing.StoreBilling

/**
 * Full access and the free HQ exports left, kept in SharedPreferences, and the full-access
 * purchase through the store's billing.
 */
class IAPHelper {

    companion object {
        val shared = IAPHelper()
        const val FULL_ACCESS_PRODUCT = "full_access"
        const val FREE_HQ_EXPORTS_ON_INSTALL = 1
        private const val PREFERENCES = "iap"
        private const val KEY_FULL_ACCESS = "fullAccess"
        private const val KEY_FREE_HQ_EXPORTS = "freeHQExports"
    }

    /** Records full access that the store says is already owned. */
    fun initialize(context: Context) {
        if (StoreBilling.isPurchased(FULL_ACCESS_PRODUCT)) {
            preferences(context).edit().putBoolean(KEY_FULL_ACCESS, true).apply()
        }
    }

    fun isFullAccess(context: Context): Boolean = preferences(context).getBoolean(KEY_FULL_ACCESS, false)

    fun getNumberOfFreeHQExports(context: Context): Int =
        preferences(context).getInt(KEY_FREE_HQ_EXPORTS, FREE_HQ_EXPORTS_ON_INSTALL)

    fun decreaseNumberOfFreeHQExports(count: Int, context: Context) {
        val left = maxOf(getNumberOfFreeHQExports(context) - count, 0)
        preferences(context).edit().putInt(KEY_FREE_HQ_EXPORTS, left).apply()
    }

    fun increaseNumberOfFreeHQExports(count: Int, context: Context) {
        val left = getNumberOfFreeHQExports(context) + count
        preferences(context).edit().putInt(KEY_FREE_HQ_EXPORTS, left).apply()
    }

    /** Buys full access; a paid answer records it. */
    fun purchaseFullAccess(activity: Activity) {
        StoreBilling.launchPurchase(activity, FULL_ACCESS_PRODUCT) { purchased ->
            if (purchased) initialize(activity)
        }
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
