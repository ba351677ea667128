package io.valdara.videotomp3.activities

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.view.View

import io.valdara.videotomp3.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A picker's content Uri, resolved through its `_data` column. */
class VideoProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf("/sdcard/clip.mp4")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun pickedVideoIsTrimmedThenConverted() {
        Robolectric.setupContentProvider(VideoProvider::class.java, "media")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.pickVideoButton).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("video/*", pick.type)

        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/video/1")))
        val trimIntent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(VideoTrimActivity::class.java.name, trimIntent.component!!.className)
        assertEquals("/sdcard/clip.mp4", trimIntent.getStringExtra("videoPath"))

        val trim = Robolectric.buildActivity(VideoTrimActivity::class.java, trimIntent).setup().get()
        trim.lastStartMilliseconds = 1500
        trim.lastEndMilliseconds = 4000
        trim.findViewById<View>(R.id.trimVideoButton).performClick()
        shadowOf(main).receiveResult(trimIntent, Activity.RESULT_OK, shadowOf(trim).resultIntent)
        val convert = shadowOf(main).nextStartedActivity
        assertEquals(AudioConvertionActivity::class.java.name, convert.component!!.className)
        assertEquals("/sdcard/clip.mp4", convert.getStringExtra("videoPath"))
        assertEquals(1500, convert.getIntExtra("msTrimStart", 0))
        assertEquals(4000, convert.getIntExtra("msTrimEnd", 0))
    }
}
