/*
 * Robolectric tests drive ShareAudioActivity with an intent whose audioPath is a file URI to a
 * 16-byte file in the app cache. Sharing asks for storage permission, opens a dialog of choices
 * and ends in an ACTION_SEND intent. When no free export is left, it shows the "upgrade" fragment,
 * whose buttons go to the StoreBilling and RewardedAd stubs. The tests share state through
 * IAPHelper.shared and StoreBilling.answerPaid, which answerUnpaid puts back after each test.
 * Every click is followed by idling the main looper, so posted dialogs and fragment transactions
 * have run before the asserts.
 */
package io.valdara.videotomp3.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView

import billing.StoreBilling
import io.valdara.videotomp3.R
import io.valdara.videotomp3.UpgradeFragment
import io.valdara.videotomp3.helpers.IAPHelper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareAudioActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val audioPath = Uri.fromFile(File(app.cacheDir, "output.mp3").apply { writeBytes(ByteArray(16)) }).toString()

    /**
     * setup() takes the activity through create, start and resume, so its views can be clicked at
     * once.
     */
    private fun launch(): ShareAudioActivity =
        Robolectric.buildActivity(ShareAudioActivity::class.java, Intent().putExtra("audioPath", audioPath)).setup().get()

    private fun ShareAudioActivity.share() {
        findViewById<View>(R.id.shareButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Looks the fragment up by the same "upgrade" tag the activity gives it; !! fails the test if
     * the fragment has no view yet.
     */
    private fun ShareAudioActivity.clickInUpgrade(button: Int) {
        (supportFragmentManager.findFragmentByTag("upgrade") as UpgradeFragment).view!!.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * answerPaid lives in an object and outlives a single test, so a paid answer left over would
     * leak into later tests.
     */
    @After
    fun answerUnpaid() {
        StoreBilling.answerPaid = false
    }

    @Test
    fun shareAsksPermissionThenSpendsAFreeExport() {
        val activity = launch()
        activity.share()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // The shadow does not answer the permission request by itself, so the test calls the
        // result handler with a grant.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Item 0 of the dialog is the choice that leads to the send intent checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The cache file's URI is turned into a FileProvider content URI under the "cache" path,
        // so the receiving app can read it.
        assertEquals("content://io.valdara.videotomp3.fileprovider/cache/output.mp3", stream.toString())
        // One export is spent here and the count falls to 0, so the activity starts with exactly
        // one free export.
        assertEquals(0, IAPHelper.shared.getNumberOfFreeHQExports(activity))
    }

    @Test
    fun noExportLeftOffersUpgradeAndUnpaidPurchaseKeepsItOff() {
        // Spends the single free export before launching, so share shows the upgrade fragment
        // instead of asking for permission.
        IAPHelper.shared.decreaseNumberOfFreeHQExports(1, app)
        val activity = launch()
        activity.share()
        val upgrade = activity.supportFragmentManager.findFragmentByTag("upgrade") as UpgradeFragment
        assertTrue(upgrade.view!!.findViewById<TextView>(R.id.upgradeToProButton).text.endsWith("Upgrade to Pro"))

        // StoreBilling reports answerPaid, still false here, so the purchase fails and share
        // offers the upgrade again.
        activity.clickInUpgrade(R.id.upgradeToProButton)
        assertFalse(IAPHelper.shared.isFullAccess(activity))
        activity.share()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("upgrade") != null)
    }

    @Test
    fun paidPurchaseGivesFullAccess() {
        IAPHelper.shared.decreaseNumberOfFreeHQExports(1, app)
        val activity = launch()
        activity.share()
        // The stub reads answerPaid when the purchase is launched, so the flag must be set before
        // the click.
        StoreBilling.answerPaid = true
        activity.clickInUpgrade(R.id.upgradeToProButton)
        assertTrue(IAPHelper.shared.isFullAccess(activity))
        activity.share()
        // With full access, share skips the upgrade fragment and goes straight to the permission
        // request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun watchedAdGrantsOneExportOnce() {
        IAPHelper.shared.decreaseNumberOfFreeHQExports(1, app)
        val activity = launch()
        activity.share()
        // The stubbed ad loads at once and rewards on show, which lifts the count from 0 to 1.
        activity.clickInUpgrade(R.id.watchAdButton)
        assertEquals(1, IAPHelper.shared.getNumberOfFreeHQExports(activity))

        IAPHelper.shared.decreaseNumberOfFreeHQExports(1, app)
        activity.share()
        activity.clickInUpgrade(R.id.watchAdButton)
        // The first ad has been used up and no other is loaded, so the second click only shows
        // this toast and grants nothing.
        assertEquals("Ads aren't loaded yet, please try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, IAPHelper.shared.getNumberOfFreeHQExports(activity))
    }

    @Test
    fun playButtonPlaysAndPauses() {
        // ShadowMediaPlayer can only prepare sources it knows of, so this source is registered
        // with a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audioPath)), ShadowMediaPlayer.MediaInfo(3000, 0))
        val share = launch()
        share.findViewById<View>(R.id.playButton).performClick()
        // Robolectric records the started intent without launching it, so the player activity is
        // built from that intent by hand.
        val controller = Robolectric.buildActivity(AudioPlayerActivity::class.java, shadowOf(share).nextStartedActivity).setup()
        val player = controller.get().mediaPlayer!!
        assertTrue(player.isPlaying)
        controller.get().findViewById<View>(R.id.playPauseButton).performClick()
        assertFalse(player.isPlaying)
        // Destroying the activity releases its player, which the shadow reports as the END state.
        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
