// Stand-in for the app store's billing service, which can't be reached here. It answers unpaid:
// nothing is owned and no purchase goes through, unless a test's own call sets answerPaid.
package billing

import android.app.Activity

object StoreBilling {

    /** Set only by a test, to have the store answer paid. */
    var answerPaid = false

    fun isPurchased(productId: String): Boolean = answerPaid

    fun launchPurchase(activity: Activity, productId: String, onResult: (purchased: Boolean) -> Unit) = onResult(answerPaid)
}
