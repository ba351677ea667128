package io.valdara.videotomp3.helpers

import android.app.Activity
import android.content.Context

import ads.RewardedAd

/**
 * The rewarded ad that grants a free HQ export.
 */
class AdsHelper {

    companion object {
        val shared = AdsHelper()
    }

    private var rewardedAd: RewardedAd? = null

    /** Loads a rewarded ad. */
    fun initialize(context: Context) {
        RewardedAd.load(context) { rewardedAd = it }
    }

    fun canShowRewardedAdToExportHQ(): Boolean = rewardedAd != null

    /** Shows the loaded ad once; watched to its end, it adds one free HQ export. */
    fun showRewardedAdToExportHQ(activity: Activity) {
        val ad = rewardedAd ?: return
        rewardedAd = null
        ad.show(activity) { IAPHelper.shared.increaseNumberOfFreeHQExports(1, activity) }
    }
}
