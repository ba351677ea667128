// Stand-in for the rewarded-ad network, which can't be reached here. An ad loads at once, and
// showing it reports the reward as if it were watched to its end.
package ads

import android.app.Activity
import android.content.Context

class RewardedAd private constructor() {

    fun show(activity: Activity, onRewarded: () -> Unit) = onRewarded()

    companion object {
        fun load(context: Context, onLoaded: (RewardedAd) -> Unit) = onLoaded(RewardedAd())
    }
}
