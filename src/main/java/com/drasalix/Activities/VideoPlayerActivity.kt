/*
 * Full-screen activity that plays a video from a list passed in the launching intent, or a single
 * URI from the intent data. Registering the surface callback starts the flow: surfaceCreated
 * builds a MediaPlayer through setupMediaPlayer, and once prepared, onPrepared stores the video
 * size, picks an orientation and starts playback. The activity is also the controller's listener,
 * so VideoControllerView drives pause, seek, rotation, screen-size and zoom through the overrides
 * here. Next and previous reuse the same setup path with a new index. Releasing the player and
 * setting mMediaPlayer to null lets a later surfaceCreated build a fresh one.
 */
package com.drasalix.Activities

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import com.drasalix.Utils.HistoryUtility
import com.drasalix.Utils.ScreenUtil
import com.drasalix.mainplayer.ResizeSurfaceView
import com.drasalix.mainplayer.VideoControllerView
import com.drasalix.models.Video
import com.dapps.hdplayer.allformat.R

import java.io.IOException
import java.util.ArrayList

class VideoPlayerActivity : Activity(), SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControlListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {
    private var mContentView: View? = null
    private var mLoadingView: View? = null

    /**
     * Assigned in onCreate before the surface callback is added, so every callback can use it.
     */
    internal lateinit var mVideoSurface: ResizeSurfaceView
    internal var mMediaPlayer: MediaPlayer? = null
    internal var mController: VideoControllerView? = null

    private var mVideoPath: String? = null
    private var mVideoTitle: String? = null

    private var mVideoUri: Uri? = null

    /**
     * Both stay 0 until onPrepared runs; the size handlers treat a positive width and height as
     * the sign that a video has been prepared.
     */
    private var mVideoWidth: Int = 0
    private var mVideoHeight: Int = 0

    private var mIsComplete: Boolean = false
    /**
     * Mode string passed to the surface's adjustSize and zoomVideo; changeScreenSize replaces it.
     */
    private var mScreenSize = "Fit Screen"

    /**
     * Playlist and current position; loadNextVideo and loadPreviousVideo keep the index inside 0
     * until videos.size.
     */
    private var videos: MutableList<Video> = ArrayList()
    private var videoIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_video_player)

        // Without the "video_info" bundle, videos stays empty, so next and previous never change
        // the video.
        val videoInfo = intent.getBundleExtra("video_info")
        if (videoInfo != null) {
            videos = videoInfo.getSerializable("video_list") as MutableList<Video>
            videoIndex = videoInfo.getInt("video_index")
            // The history entry is added before the path is checked, so an entry with a null or
            // empty path is still recorded.
            HistoryUtility.addItem(this, videos[videoIndex])
            mVideoPath = videos[videoIndex].data
            mVideoTitle = videos[videoIndex].title

            // finish() only schedules the close, so onCreate still goes on to look up the views
            // below.
            if (mVideoPath == null || mVideoPath == "") {
                finish()
            } else {

                // Media file path which will be used to set the video uri.
                mVideoUri = Uri.parse(mVideoPath)
            }
        } else {

            mVideoUri = intent.data
        }


        mVideoSurface = findViewById<View>(R.id.videoSurface) as ResizeSurfaceView
        mContentView = findViewById(R.id.video_container)
        mLoadingView = findViewById(R.id.loading)

        // The surfaceCreated callback is what triggers the first setupMediaPlayer call.
        mVideoSurface.holder.addCallback(this)

        // Click gesture on video player
        mContentView!!.setOnClickListener {
            // Taps are ignored until setupMediaPlayer has built the controller.
            if (mController != null) {
                mController!!.toggleControllerView()
            }
        }
    }

    override fun onBackPressed() {
        // While the controller is locked, back does nothing at all.
        if (mController != null && !mController!!.isLocked())
        {
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
            // Clearing mController makes the following surfaceDestroyed take the resetPlayer
            // branch, which is a no-op because the player is already null.
            mController = null
            super.onBackPressed()
        }
    }

    private fun setupMediaPlayer() {
        try {

            // Releases any previous player first, so switching videos never leaves two players
            // alive.
            resetPlayer()
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.setOnVideoSizeChangedListener(this)

            // The controller is built once and reused for every video; loadVideo updates its title
            // instead.
            if (mController == null) {
                mController = VideoControllerView.Builder(this, this)
                        .withVideoTitle(mVideoTitle)
                        .canControlBrightness(true)
                        .withVideoSurfaceView(mVideoSurface)
                        .canControlVolume(true)
                        .canSeekVideo(true)
                        .build(findViewById<View>(R.id.videoSurfaceContainer) as FrameLayout)
            }

            // Show loading before preparing it
            mLoadingView!!.visibility = View.VISIBLE

            // Let's prepare the video player
            try {
                // prepare() is synchronous and blocks the calling thread until the source is ready
                // or fails. On IOException the loading view is hidden and a message is shown, but
                // the listeners and display below are still attached.
                mMediaPlayer!!.setDataSource(this, mVideoUri!!)
                mMediaPlayer!!.prepare()
            } catch (e: IOException) {
                e.printStackTrace()
                mLoadingView!!.visibility = View.GONE
                mController!!.showInfo("Can't play this video")
            }

            mMediaPlayer!!.setOnPreparedListener(this)
            mMediaPlayer!!.setOnCompletionListener(this)
            mMediaPlayer!!.setDisplay(mVideoSurface.holder)
        } catch (ex: Exception) {
            // Any other exception raised during setup is only printed.
            ex.printStackTrace()
        }

    }

    public fun loadNextVideo() {
        // With 3 videos at index 2, 3 < 3 is false, so the call leaves the current video playing.
        if ((videoIndex + 1) < videos.size) {
            videoIndex++
            loadVideo()
        }
    }

    public fun loadPreviousVideo() {
        if ((videoIndex - 1) >= 0) {
            videoIndex--
            loadVideo()
        }
    }

    /**
     * Requires mController to exist already, which holds once setupMediaPlayer has run.
     */
    private fun loadVideo() {
        HistoryUtility.addItem(this, videos[videoIndex])
        mVideoPath = videos[videoIndex].data
        mVideoTitle = videos[videoIndex].title
        mVideoUri = Uri.parse(mVideoPath)
        mController!!.setVideoTitle(mVideoTitle)
        setupMediaPlayer()
    }

    /**
     * Nothing happens until onPrepared has stored a non-zero size. The surface is then fitted to
     * the container in the current screen-size mode.
     */
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {

        // Set video size
        if (mVideoHeight > 0 && mVideoWidth > 0) { // if size is not zero
            // Fits the surface to the container's measured size, while rotation and screen-size
            // changes use the device's pixel size instead.
            val parentWidth = mContentView!!.width.toFloat()
            val parentHeight = mContentView!!.height.toFloat()
            mVideoSurface.adjustSize(parentWidth, parentHeight, mMediaPlayer!!.videoWidth, mMediaPlayer!!.videoHeight, mScreenSize)
        }// else do nothing
    }

    /**
     * Change configuration
     * Can be useful if you want to handle screen rotation change yourself
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Set new size when screen rotation changed
        if (mVideoWidth > 0 && mVideoHeight > 0) { // if size is not zero
            // Runs only when the activity handles configuration changes itself, and reuses the
            // size stored in onPrepared.
            val deviceWidth = ScreenUtil.getDeviceWidth(this, "pixel")
            val deviceHeight = ScreenUtil.getDeviceHeight(this, "pixel")
            mVideoSurface.adjustSize(deviceWidth, deviceHeight, mVideoWidth, mVideoHeight, mScreenSize)
        }// else do nothing
    }

    /**
     * Calls reset before release and then sets the field to null, so the null checks in the
     * control methods see no player.
     */
    private fun resetPlayer() {

        // Check player
        if (mMediaPlayer != null) {
            mMediaPlayer!!.reset()
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }

    // Implement SurfaceHolder.Callback
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    /**
     * On the first call this builds the player; when the surface is recreated, it reattaches the
     * display and calls start() whatever the state was before the surface went away.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Set media player if it's null
        if (mMediaPlayer == null) {
            setupMediaPlayer()
        } else {
            //resume video player
            mMediaPlayer!!.setDisplay(mVideoSurface.holder)
            mMediaPlayer!!.start()
        }
    }

    /**
     * With a controller present, the player is only paused and kept, so surfaceCreated can resume
     * it.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // NOTE: this is called if you exit the activity
        if (mController == null) {
            // Release player if there is no controller
            resetPlayer()
        } else {
            if (mMediaPlayer!=null )
            {
                // Pause the video player
                mMediaPlayer!!.pause()
            }

        }
    }

    override fun onDestroy() {
        resetPlayer()
        super.onDestroy()
    }

    // Implement MediaPlayer.OnPreparedListener
    override fun onPrepared(mp: MediaPlayer) {

        // Hide loading view
        mLoadingView!!.visibility = View.GONE
        mVideoSurface.visibility = View.VISIBLE
        mIsComplete = false

        // Set video height and width
        mVideoHeight = mp.videoHeight
        mVideoWidth = mp.videoWidth

        // Set video depend on video width and height
        if (mVideoWidth > mVideoHeight) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Start the video player
        mMediaPlayer!!.start()
        mController!!.togglePausePlay()
    }

    override fun getCurrentPosition(): Int {
        // These getters return 0 or false when there is no player, so the controller can poll them
        // at any time.
        return if (mMediaPlayer != null) mMediaPlayer!!.currentPosition else 0
    }

    override fun getDuration(): Int {
        return if (mMediaPlayer != null) mMediaPlayer!!.duration else 0
    }

    override fun isPlaying(): Boolean {
        return if (mMediaPlayer != null) mMediaPlayer!!.isPlaying else false
    }

    /**
     * Set by onCompletion and cleared by onPrepared and start.
     */
    override fun isComplete(): Boolean {
        return mIsComplete
    }

    override fun pause() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.pause()
            }
        }// else do nothing
    }

    override fun seek(position: Int) {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.seekTo(position)
        }
    }

    override fun start() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.start()
            mIsComplete = false
        }// else do nothing
    }

    /**
     * Always reports 0, whatever the data source.
     */
    override fun getBufferPercentage(): Int {
        return 0
    }

    override fun isLandscape(): Boolean {
        // Compares the requested orientation, not the current configuration.
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun toggleRotateScreen() {
        if (isLandscape()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Uses the device pixel size and the dimensions stored in onPrepared, which are 0 before
     * preparation.
     */
    override fun changeScreenSize(type: String) {
        mScreenSize = type
        mVideoSurface.adjustSize(ScreenUtil.getDeviceWidth(this, "pixel"), ScreenUtil.getDeviceHeight(this, "pixel"),
                mVideoWidth, mVideoHeight, mScreenSize)
    }

    override fun zoomVideo(zoomType: String) {
        if (mMediaPlayer != null) {
            // Takes the video size from the player itself, then shows the surface's resulting zoom
            // percentage through the controller.
            mVideoSurface.zoomVideo(ScreenUtil.getDeviceWidth(this, "pixel"), ScreenUtil.getDeviceHeight(this, "pixel"),
                    mMediaPlayer!!.videoWidth, mMediaPlayer!!.videoHeight, mScreenSize, zoomType)
            mController!!.showInfo("" + mVideoSurface.zoomPercentage + "%")
        }
    }

    // Exit player
    override fun exit() {
        // Releases the player before finishing, so the later surfaceDestroyed and onDestroy find
        // nothing to release.
        resetPlayer()
        finish()
    }

    override fun onCompletion(mp: MediaPlayer) {
        // The controller is reset, and isComplete reports true until start or a new preparation
        // clears it.
        mIsComplete = true
        mController!!.resetMediaController()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are left unconsumed here; taps are handled by the click listener on the content
        // view.
        return false
    }

    companion object {

        /**
         * Both helpers read the default display's metrics and return raw pixel counts.
         */
        fun getDeviceWidth(context: Context): Int {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

        fun getDeviceHeight(context: Context): Int {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }
    }


}
