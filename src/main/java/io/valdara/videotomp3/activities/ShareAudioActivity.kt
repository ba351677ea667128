/*
 * Takes a stored audio location from the "audioPath" extra and lets the user either share that
 * file through a system chooser or open it in AudioPlayerActivity. A share tap first passes a
 * gate: without full access and with a free-export count of zero or less, it shows
 * UpgradeFragment, whose callbacks start a purchase or a rewarded ad. Otherwise it checks the
 * storage write permission and opens an action sheet. If the permission had to be requested,
 * onRequestPermissionsResult opens the sheet once it is granted. Picking the sheet's only option
 * lowers the export count by one and launches the share intent.
 */
package io.valdara.videotomp3.activities

import android.Manifest
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.valdara.videotomp3.PathResolver
import io.valdara.videotomp3.R
import io.valdara.videotomp3.UpgradeFragment
import io.valdara.videotomp3.helpers.AdsHelper
import io.valdara.videotomp3.helpers.IAPHelper

import java.io.File
import java.util.ArrayList

class ShareAudioActivity : AppCompatActivity(), UpgradeFragment.OnUpgradeFragmentInteractionListener {

    /**
     * Request codes handed to startActivityForResult for the share chooser and for the audio
     * player, so their results can be told apart in onActivityResult.
     */
    private val SHARE_RESULT = 110
    private val PLAY_FINAL_AUDIO = 10
    var audioPath : String? = null


    //
    //----------------------------------------------------
    // Creation
    //----------------------------------------------------
    //
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_audio)

        this.audioPath = intent.getStringExtra("audioPath")

        IAPHelper.shared.initialize(this)
        // Ads are set up only for users without full access, and only when no rewarded ad is
        // already reported as ready.
        if (!IAPHelper.shared.isFullAccess(this) &&
            !AdsHelper.shared.canShowRewardedAdToExportHQ()) {
            AdsHelper.shared.initialize(this)
        }
    }


    //
    //----------------------------------------------------
    // Permissions
    //----------------------------------------------------
    //
    fun isStoragePermissionGranted(): Boolean {
        // On API 23 and up, a missing grant triggers an asynchronous request with request code 1
        // and returns false, so the caller does not open the sheet yet. The sheet is opened later
        // from onRequestPermissionsResult.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
                )
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            true
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and the request code is ignored. An empty result
        // array, as from a cancelled request, leaves the sheet closed.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showShareAudioModal()
        }
    }


    //
    //----------------------------------------------------
    // Activity Result
    //----------------------------------------------------
    //
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            SHARE_RESULT ->
            {

            }
        }
    }


    //
    //----------------------------------------------------
    // Share Audio operation
    //----------------------------------------------------
    //
    fun showShareAudioModal() {

        // The stored string is parsed as a Uri and resolved to a file path. That file is then
        // exposed as a content URI under the FileProvider authority so receiving apps can read it.
        // The authority string must match the provider declared for the app.
        val audioFilePath = PathResolver.getPath(this, Uri.parse(this.audioPath))
        val audioFileURI = FileProvider.getUriForFile(this, "io.valdara.videotomp3.fileprovider", File(audioFilePath))
        val list: ArrayList<String> = ArrayList()
        list.add("Share Audio")
        ActionSheet(this, list)
            .setTitle("Pick Option")
            .setCancelTitle("Cancel")
            .setColorTitle(ContextCompat.getColor(this, R.color.title))
            .setColorTitleCancel(ContextCompat.getColor(this, R.color.action))
            .create(object : ActionSheetCallBack {
                override fun data(data: String, which: Int) {
                    // The list holds a single entry, so index 0 is "Share Audio".
                    if (which == 0) {
                        // The count is lowered as soon as the option is picked, before the chooser
                        // opens, whether or not the user finishes sharing.
                        IAPHelper.shared.decreaseNumberOfFreeHQExports(1, this@ShareAudioActivity)
                        val shareIntent: Intent = ShareCompat.IntentBuilder.from(this@ShareAudioActivity)
                            .setStream(audioFileURI)
                            .setType("audio/mp3")
                            .setChooserTitle("Share video...")
                            .intent
                        startActivityForResult(shareIntent, SHARE_RESULT)
                    }
                }
            })
    }
    fun shareAudioTouched(view: View) {

        // For example, a user without full access and with 0 free exports sees the upgrade dialog.
        // With 2 free exports, the flow moves on to the permission check.
        if (!IAPHelper.shared.isFullAccess(this)
            && IAPHelper.shared.getNumberOfFreeHQExports(this) <= 0) {

            val fragment = UpgradeFragment.newInstance()
            fragment.show(this.supportFragmentManager, "upgrade")
        }
        else {

            if (isStoragePermissionGranted()) {
                showShareAudioModal()
            }
        }
    }
    override fun onUpgradeClick(fragment: UpgradeFragment) {
        fragment.dismiss()
        IAPHelper.shared.purchaseFullAccess(this)
    }
    override fun onWatchAdClick(fragment: UpgradeFragment) {

        fragment.dismiss()

        // When no rewarded ad is ready, the user only gets a toast and must tap again later.
        if (!AdsHelper.shared.canShowRewardedAdToExportHQ()) {

            Toast.makeText(this, "Ads aren't loaded yet, please try again.", Toast.LENGTH_LONG).show()
        }
        else {

            AdsHelper.shared.showRewardedAdToExportHQ(this)
        }
    }


    //
    //----------------------------------------------------
    // Audio operation
    //----------------------------------------------------
    //
    fun playFinalAudioFileTouched(view: View) {

        // The player is not opened without a path. The path string is passed on unchanged under
        // AUDIO_FILE_NAME.
        if (this.audioPath == null) { return }
        val audioPlayerIntent = Intent(this, AudioPlayerActivity::class.java)
        audioPlayerIntent.putExtra(AudioPlayerActivity.AUDIO_FILE_NAME, audioPath)
        startActivityForResult(audioPlayerIntent, PLAY_FINAL_AUDIO)
    }
}
