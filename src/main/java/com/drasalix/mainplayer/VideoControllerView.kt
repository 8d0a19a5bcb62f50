/*
 * Overlays playback controls on the video and turns taps and swipes on the surface into player
 * actions. A Builder gathers the activity, the MediaPlayerControlListener and the feature flags,
 * and build adds the view to an anchor layout. Buttons and the seek bar call into the listener or
 * the activity, then may refresh the pause icon or flash a short info text. While the controls are
 * visible, a runnable refreshes the seek bar and times once a second. A lock flag hides the top
 * and bottom bars and makes swipes do nothing.
 */
package com.drasalix.mainplayer

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.drasalix.Activities.VideoPlayerActivity
import com.dapps.hdplayer.allformat.R

import kotlin.math.abs
import kotlin.math.roundToInt

class VideoControllerView private constructor(private val mBuilder: Builder) : FrameLayout(mBuilder.mActivity) {

    /**
     * Button clicks, seek bar drags and gestures all reach the player through this interface.
     * Positions and durations are in milliseconds, as stringForTime reads them.
     */
    interface MediaPlayerControlListener {
        fun start()
        fun pause()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun seek(position: Int)
        fun isPlaying(): Boolean
        fun isComplete(): Boolean
        fun getBufferPercentage(): Int
        fun isLandscape(): Boolean
        fun toggleRotateScreen()
        fun changeScreenSize(type: String)
        fun zoomVideo(zoomType: String)
        fun exit()
    }

    /**
     * Flags default to false, so each gesture stays off unless enabled. Without a surface view no
     * gestures are handled at all.
     */
    class Builder(val mActivity: VideoPlayerActivity, val mListener: MediaPlayerControlListener) {
        var mVideoTitle: String? = null
        var mSurfaceView: SurfaceView? = null
        var mCanControlBrightness = false
        var mCanControlVolume = false
        var mCanSeekVideo = false

        fun withVideoTitle(title: String?) = apply { mVideoTitle = title }
        fun withVideoSurfaceView(surfaceView: SurfaceView) = apply { mSurfaceView = surfaceView }
        fun canControlBrightness(can: Boolean) = apply { mCanControlBrightness = can }
        fun canControlVolume(can: Boolean) = apply { mCanControlVolume = can }
        fun canSeekVideo(can: Boolean) = apply { mCanSeekVideo = can }
        fun build(anchor: FrameLayout) = VideoControllerView(this).also { anchor.addView(it) }
    }

    /**
     * This block must stay above the view lookups below. Kotlin runs property initializers and
     * init blocks in the order written, and the findViewById calls need the inflated layout.
     */
    init {
        View.inflate(context, R.layout.media_controller, this)
    }

    private val mListener = mBuilder.mListener
    private val mWindow = mBuilder.mActivity.window
    private val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mControls = findViewById<View>(R.id.controls)!!
    private val mInfo = findViewById<View>(R.id.info) as TextView
    private val mTitle = findViewById<View>(R.id.title) as TextView
    private val mPauseButton = findViewById<View>(R.id.pause) as ImageButton
    private val mSeekBar = findViewById<View>(R.id.seek_bar) as SeekBar
    private val mTime = findViewById<View>(R.id.time) as TextView
    private val mDuration = findViewById<View>(R.id.duration) as TextView
    private var mLocked = false
    private val mScreenSizes = listOf("Fit Screen", "Crop", "Stretch")
    private var mScreenSize = "Fit Screen"
    private var mStartPosition = 0
    private var mStartBrightness = 0f
    private var mStartVolume = 0
    private val mHideInfo = Runnable { mInfo.visibility = GONE }
    /**
     * Refreshes progress and reposts itself every second, but only while the controls are visible,
     * so hiding them ends the loop at its next run.
     */
    private val mUpdateProgress = object : Runnable {
        override fun run() {
            setProgress()
            if (mControls.visibility == VISIBLE) postDelayed(this, 1000)
        }
    }

    init {
        mTitle.text = mBuilder.mVideoTitle
        onClick(R.id.pause) {
            if (mListener.isPlaying()) {
                mListener.pause()
            } else {
                // After completion, playing starts again from the beginning instead of from the
                // end.
                if (mListener.isComplete()) mListener.seek(0)
                mListener.start()
            }
            togglePausePlay()
        }
        onClick(R.id.previous) { mBuilder.mActivity.loadPreviousVideo() }
        onClick(R.id.next) { mBuilder.mActivity.loadNextVideo() }
        onClick(R.id.exit) { mListener.exit() }
        onClick(R.id.rotate) {
            mListener.toggleRotateScreen()
            showInfo(if (mListener.isLandscape()) "Landscape" else "Portrait")
        }
        onClick(R.id.screen_size) {
            // Cycles Fit Screen, Crop, Stretch and back to Fit Screen. indexOf always finds the
            // current value because it only ever comes from this list.
            mScreenSize = mScreenSizes[(mScreenSizes.indexOf(mScreenSize) + 1) % mScreenSizes.size]
            mListener.changeScreenSize(mScreenSize)
            showInfo(mScreenSize)
        }
        onClick(R.id.zoom_in) { mListener.zoomVideo("Zoom In") }
        onClick(R.id.zoom_out) { mListener.zoomVideo("Zoom Out") }
        onClick(R.id.lock) {
            // Locking hides both bars and, through mLocked, makes onScroll ignore swipes; taps
            // still toggle the controls.
            mLocked = !mLocked
            val shown = if (mLocked) GONE else VISIBLE
            findViewById<View>(R.id.top)!!.visibility = shown
            findViewById<View>(R.id.bottom)!!.visibility = shown
        }
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // setProgress sets the bar's progress every second, and that also reaches here
                // with fromUser false. Only drags seek, so refreshes don't seek the player to
                // where it already is.
                if (fromUser) {
                    mListener.seek(progress)
                    mTime.text = stringForTime(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Start values are saved at touch down, and onScroll applies the whole offset from
                // the first event to them, so a swipe's effect does not add up across move events.
                // Returning true keeps the rest of the touch sequence coming.
                mStartPosition = mListener.getCurrentPosition()
                // A negative window brightness means the window follows the system setting. In
                // that case the system value, default 128, is scaled from 0..255 to 0..1.
                mStartBrightness = mWindow.attributes.screenBrightness.takeIf { it >= 0 } ?: (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f)
                mStartVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                toggleControllerView()
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // Cannot fail here, since the detector is attached only when a surface view was
                // given.
                val surface = mBuilder.mSurfaceView!!
                if (mLocked || e1 == null) return false
                // Both offsets are fractions of the surface size; deltaY is positive for an upward
                // swipe.
                val deltaX = (e2.x - e1.x) / surface.width
                val deltaY = (e1.y - e2.y) / surface.height
                // The direction picks the branch first, so a disabled feature does nothing rather
                // than letting the swipe fall through to another branch. Example: with duration
                // 60000 and a start of 0, moving 160 px right on a 320 px surface seeks to 30000.
                when {
                    abs(deltaX) > abs(deltaY) -> if (mBuilder.mCanSeekVideo) {
                        val duration = mListener.getDuration()
                        val position = (mStartPosition + deltaX * duration).toInt().coerceIn(0, duration)
                        mListener.seek(position)
                        showInfo(stringForTime(position))
                    }
                    // Vertical swipes starting on the left half set brightness and the rest set
                    // volume. Brightness stays within 0.01 to 1.
                    e1.x < surface.width / 2 -> if (mBuilder.mCanControlBrightness) {
                        val attributes = mWindow.attributes
                        attributes.screenBrightness = (mStartBrightness + deltaY).coerceIn(0.01f, 1f)
                        mWindow.attributes = attributes
                        showInfo("" + (attributes.screenBrightness * 100).roundToInt() + "%")
                    }
                    mBuilder.mCanControlVolume -> {
                        val max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // With max 15 and a start of 15, a downward swipe of half the height gives
                        // 15 - 7.5 = 7.5, which rounds to 8.
                        val volume = (mStartVolume + deltaY * max).roundToInt().coerceIn(0, max)
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                        showInfo("Volume $volume")
                    }
                }
                return true
            }
        })
        // The touch listener returns what the detector returns, which is true for down events
        // because onDown returns true.
        mBuilder.mSurfaceView?.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    /**
     * The !! fails if the inflated layout lacks the id.
     */
    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id)!!.setOnClickListener { action() }

    fun toggleControllerView() {
        // Hiding only sets GONE; the progress loop stops on its own at its next tick.
        if (mControls.visibility == VISIBLE) mControls.visibility = GONE else show()
    }

    private fun show() {
        mControls.visibility = VISIBLE
        // Removing first keeps a second show from starting a second once-a-second loop.
        removeCallbacks(mUpdateProgress)
        mUpdateProgress.run()
    }

    fun setVideoTitle(title: String?) {
        mTitle.text = title
    }

    fun togglePausePlay() {
        mPauseButton.setImageResource(if (mListener.isPlaying()) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    fun showInfo(text: String) {
        mInfo.text = text
        mInfo.visibility = VISIBLE
        // Each call restarts the one-second timer, so the text stays until a second after the last
        // call.
        removeCallbacks(mHideInfo)
        postDelayed(mHideInfo, 1000)
    }

    /**
     * Shows the controls with fresh progress and brings the pause icon in line with the player's
     * state.
     */
    fun resetMediaController() {
        show()
        togglePausePlay()
    }

    fun isLocked() = mLocked

    private fun setProgress() {
        // After completion, position 0 is shown, so the bar and time reset to the start.
        val position = if (mListener.isComplete()) 0 else mListener.getCurrentPosition()
        val duration = mListener.getDuration()
        mSeekBar.max = duration
        mSeekBar.progress = position
        // Buffered part in milliseconds, e.g. 50% of 60000 is 30000.
        mSeekBar.secondaryProgress = duration * mListener.getBufferPercentage() / 100
        mTime.text = stringForTime(position)
        mDuration.text = stringForTime(duration)
    }

    /**
     * Minutes are not wrapped into hours: 30000 gives 0:30 and 3723000 gives 62:03.
     */
    private fun stringForTime(milliseconds: Int) = "%d:%02d".format(milliseconds / 60000, milliseconds / 1000 % 60)
}
