package io.valdara.videotomp3.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import io.valdara.videotomp3.PathResolver
import io.valdara.videotomp3.R

/**
 * The start: picks a video, has VideoTrimActivity choose the range, then converts it.
 */
class MainActivity : AppCompatActivity() {

    private val PICK_VIDEO = 1
    private val TRIM_VIDEO = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    fun pickVideoTouched(view: View) {

        val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
        pickIntent.type = "video/*"
        startActivityForResult(pickIntent, PICK_VIDEO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) { return }
        when (requestCode) {
            PICK_VIDEO -> {
                val trimIntent = Intent(this, VideoTrimActivity::class.java)
                trimIntent.putExtra("videoPath", PathResolver.getPath(this, data.data!!))
                startActivityForResult(trimIntent, TRIM_VIDEO)
            }
            TRIM_VIDEO -> {
                val convertIntent = Intent(this, AudioConvertionActivity::class.java)
                convertIntent.putExtra("videoPath", data.getStringExtra("videoPath"))
                // VideoTrimActivity stores the start as a Long, AudioConvertionActivity reads an Int.
                convertIntent.putExtra("msTrimStart", data.getLongExtra("msTrimStart", 0).toInt())
                convertIntent.putExtra("msTrimEnd", data.getIntExtra("msTrimEnd", 0))
                startActivity(convertIntent)
            }
        }
    }
}
