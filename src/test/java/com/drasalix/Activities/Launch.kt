/*
 * Launches VideoPlayerActivity under Robolectric and drives it to the point where a video plays.
 * launch runs setup and fires the surface-created callbacks, then decode gives the player a
 * 1280x720 size and runs the main looper. listIntent builds the extras for a playlist, and the
 * launch test prints title, play state, times, orientation and surface size.
 */
package com.drasalix.Activities

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dapps.hdplayer.allformat.R
import com.drasalix.models.Video
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

/** The start (-Dvideos=a.mp4,b.mp4 or -Duri=...) under Robolectric; decode() stands in for the device's decoder. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        // Each path serves as both title and data. Without videos, the uri property is opened with
        // ACTION_VIEW.
        val videos = System.getProperty("videos")?.split(",")?.map { Video(it, it) }
        val activity = launch(if (videos != null) listIntent(videos) else Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("uri")))).get()
        // Tapping the container shows the controls, so the time and duration texts are filled in
        // before printing.
        activity.findViewById<View>(R.id.video_container)!!.performClick()
        val text = { id: Int -> activity.findViewById<TextView>(id)!!.text }
        println("title: ${text(R.id.title)}, playing: ${activity.isPlaying()}, ${text(R.id.time)} of ${text(R.id.duration)}, landscape: " +
            "${activity.isLandscape()}, surface: ${activity.mVideoSurface.width}x${activity.mVideoSurface.height}")
    }
}

fun listIntent(videos: List<Video>) = Intent().putExtra("video_info", Bundle().apply {
    putSerializable("video_list", ArrayList(videos))
    // Index 0 starts the playlist at its first video.
    putInt("video_index", 0)
})

fun launch(intent: Intent, reportSize: Boolean = true) = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().also {
    // Every player reports a 60000 ms duration with no preparation delay, which gives the tests
    // their 1:00 length.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
    // Skipped when launching already ended the activity, as with an empty path, where there is no
    // player for decode.
    if (!it.get().isFinishing) {
        val holder = shadowOf(it.get().mVideoSurface).fakeSurfaceHolder
        holder.callbacks.forEach { callback -> callback.surfaceCreated(holder) }
        decode(it.get(), reportSize)
    }
}

fun decode(activity: VideoPlayerActivity, reportSize: Boolean = true) {
    val player = activity.mMediaPlayer!!
    setField(shadowOf(player), "videoWidth", 1280)
    setField(shadowOf(player), "videoHeight", 720)
    idle()
    // With reportSize false the size listener is not called, so a test can check sizing that
    // happens without it.
    if (reportSize) getField<MediaPlayer.OnVideoSizeChangedListener>(player, "mOnVideoSizeChangedListener").onVideoSizeChanged(player, 1280, 720)
    idle()
}

/**
 * Runs every task queued on the main looper that is due now, without moving the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
