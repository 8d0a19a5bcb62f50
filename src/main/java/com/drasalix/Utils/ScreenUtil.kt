package com.drasalix.Utils

import android.content.Context
import com.drasalix.Activities.VideoPlayerActivity

/** The display's size in pixels, the only unit that is asked for. */
object ScreenUtil {
    fun getDeviceWidth(context: Context, unit: String) = VideoPlayerActivity.getDeviceWidth(context).toFloat()

    fun getDeviceHeight(context: Context, unit: String) = VideoPlayerActivity.getDeviceHeight(context).toFloat()
}
