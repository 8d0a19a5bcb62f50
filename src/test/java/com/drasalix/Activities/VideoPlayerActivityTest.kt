/*
 * Checks the player screen end to end under Robolectric. Each test gets a new activity playing the
 * list a, b, c from /a.mp4, /b.mp4 and /c.mp4, each 60 s long and 1280x720. Tests work it through
 * button clicks, seek bar calls, surface callbacks and synthetic swipes, then check views, player
 * state, surface size and the history file.
 */
package com.drasalix.Activities

import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.dapps.hdplayer.allformat.R.id.*
import com.drasalix.models.Video
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    /**
     * JUnit makes a new instance per test, so this initializer gives every test its own activity.
     */
    private val activity = launch(listIntent(listOf(Video("a", "/a.mp4"), Video("b", "/b.mp4"), Video("c", "/c.mp4")))).get()

    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id)!!.isShown
    private fun size(player: VideoPlayerActivity = activity) = player.mVideoSurface.layoutParams.run { listOf(width, height) }
    /**
     * Reads the serialized history list back and keeps only each entry's data path.
     */
    private fun history() = ObjectInputStream(File(activity.filesDir, "history").inputStream()).use { it.readObject() as List<*> }.map { (it as Video).data }
    /**
     * Sends down at the start point, then move and up at the end point, all at time 0, so the
     * gesture detector sees one scroll.
     */
    private fun swipe(x: Float, y: Float, toX: Float, toY: Float) = listOf(ACTION_DOWN, ACTION_MOVE, ACTION_UP).forEach {
        activity.mVideoSurface.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, if (it == ACTION_DOWN) x else toX, if (it == ACTION_DOWN) y else toY, 0))
    }

    @Test
    fun listVideoPlaysWithTitle() {
        assertTrue(activity.isPlaying())
        assertEquals("a", text(title))
        // Setting /b.mp4 as a data source now throws, so next must hide the loading view and show
        // the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/b.mp4"), IOException())
        click(next)
        assertFalse(shown(loading))
        assertEquals("Can't play this video", text(info))
    }

    @Test
    fun viewIntentPlaysItsUri() {
        val uri = Uri.parse("content://media/video/1")
        val player = launch(Intent(Intent.ACTION_VIEW, uri)).get()
        assertEquals(DataSource.toDataSource(player, uri), shadowOf(player.mMediaPlayer).dataSource)
        assertTrue(player.isPlaying())
    }

    @Test
    fun emptyPathFinishesWithoutPlayer() {
        // An empty path finishes the activity before any player is made.
        val player = launch(listIntent(listOf(Video("x", "")))).get()
        assertTrue(player.isFinishing)
        assertNull(player.mMediaPlayer)
    }

    @Test
    fun tapTogglesController() {
        click(video_container)
        assertTrue(shown(controls))
        click(video_container)
        assertFalse(shown(controls))
    }

    @Test
    fun controllerPausesShowsTimesAndSeeks() {
        click(video_container)
        assertEquals("1:00", text(duration))
        click(pause)
        assertFalse(activity.isPlaying())
        val seekBar = activity.findViewById<SeekBar>(seek_bar)!!
        // Calls the listener as a user drag would; fromUser true is what makes it seek.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 30000, true)
        idle()
        assertEquals(30000, activity.getCurrentPosition())
        assertEquals("0:30", text(time))
    }

    @Test
    fun endResetsControllerAndPlayReplays() {
        // 61 s of looper time runs past the 60 s end, so completion shows the controls at 0:00 and
        // play restarts from the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(shown(controls))
        assertEquals("0:00", text(time))
        click(pause)
        assertTrue(activity.isPlaying())
    }

    @Test
    fun leavingPausesAndReturningResumes() {
        val holder = shadowOf(activity.mVideoSurface).fakeSurfaceHolder
        // Losing the surface pauses and getting it back resumes.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertFalse(activity.isPlaying())
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertTrue(activity.isPlaying())
    }

    @Test
    fun backReleasesAndCloses() {
        activity.onBackPressed()
        assertTrue(activity.mMediaPlayer == null && activity.isFinishing)
    }

    @Test
    fun videoFitsAndRotationKeepsItsShape() {
        assertTrue(activity.isLandscape())
        // 320x180 is 1280x720 fitted to a width of 320 (scale 0.25).
        assertEquals(listOf(320, 180), size())
        // The size callback is skipped, so the 470x264 checked below, 1280x720 at a scale of about
        // 0.367, comes from handling the configuration change.
        val rotating = launch(listIntent(listOf(Video("a", "/a.mp4"))), reportSize = false)
        RuntimeEnvironment.setQualifiers("+land")
        rotating.configurationChange(Configuration(rotating.get().resources.configuration))
        assertEquals(listOf(470, 264), size(rotating.get()))
    }

    @Test
    fun nextAndPreviousStopAtEndsAndKeepHistory() {
        // Previous on the first video and a third next on the last both stay put.
        click(previous)
        assertEquals("a", text(title))
        repeat(3) { click(next); decode(activity) }
        assertEquals("c", text(title))
        click(previous)
        decode(activity)
        assertEquals("b", text(title))
        // Newest first with no duplicates: b, played again last, moved to the front.
        assertEquals(listOf("/b.mp4", "/c.mp4", "/a.mp4"), history())
    }

    @Test
    fun lockIgnoresBackUntilUnlocked() {
        click(video_container)
        click(lock)
        assertFalse(shown(pause))
        // While locked, back does not finish the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        click(lock)
        assertTrue(shown(pause))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitReleasesAndFinishes() {
        click(exit)
        assertTrue(activity.mMediaPlayer == null && activity.isFinishing)
    }

    @Test
    fun rotateTurnsToPortraitAndTells() {
        click(rotate)
        assertFalse(activity.isLandscape())
        assertEquals("Portrait", text(info))
    }

    @Test
    fun screenSizeCyclesAndStaysForNextVideo() {
        click(screen_size)
        assertEquals("Crop", text(info))
        click(next)
        decode(activity)
        // Crop carries over to the next video. 1280x720 in a 320x470 parent scales by about 0.653
        // to 835x470; then Stretch gives the parent's 320x470 and Fit Screen returns to 320x180.
        assertEquals(listOf(835, 470), size())
        click(screen_size)
        assertEquals(listOf(320, 470), size())
        click(screen_size)
        assertEquals(listOf(320, 180), size())
    }

    @Test
    fun zoomStepsByTenPercentDownToTen() {
        click(zoom_in)
        assertEquals("110%", text(info))
        // 352x198 is 320x180 times 1.1.
        assertEquals(listOf(352, 198), size())
        // Ten steps take 110% down to 10% and the eleventh stays there.
        repeat(11) { click(zoom_out) }
        assertEquals("10%", text(info))
    }

    @Test
    fun swipesSeekBrightenAndLowerVolume() {
        // 160 px of a 320 px wide surface is half the 60000 ms duration, so the position lands
        // near 30000.
        swipe(10f, 90f, 170f, 90f)
        idle()
        assertEquals(30000f, activity.getCurrentPosition().toFloat(), 100f)
        // A left-half rise of 160 of 180 px drives brightness up to its 1.0 bound.
        swipe(10f, 170f, 10f, 10f)
        assertEquals(1f, activity.window.attributes.screenBrightness)
        val audio = activity.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0)
        // A right-half drop of 90 of 180 px is half of the maximum 15: 15 - 7.5 rounds to 8.
        swipe(300f, 10f, 300f, 100f)
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun tapOnVideoTogglesAndLockStopsSwipes() {
        // A swipe with no movement is a tap and shows the controls.
        swipe(100f, 100f, 100f, 100f)
        assertTrue(shown(controls))
        click(lock)
        swipe(10f, 90f, 170f, 90f)
        idle()
        // While locked, the horizontal swipe does not seek, so the position stays near the start.
        assertTrue(activity.getCurrentPosition() < 1000)
    }
}
