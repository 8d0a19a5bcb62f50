/*
 * Sizes the video surface inside its parent. The video's own size is scaled to fit or fill the
 * parent, or the parent's size is used as is for Stretch. The result is then multiplied by a zoom
 * percentage that zoomVideo steps by 10 and adjustSize resets to 100.
 */
package com.drasalix.mainplayer

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class ResizeSurfaceView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {
    var zoomPercentage = 100

    fun adjustSize(parentWidth: Float, parentHeight: Float, videoWidth: Int, videoHeight: Int, screenSize: String) {
        zoomPercentage = 100
        zoomVideo(parentWidth, parentHeight, videoWidth, videoHeight, screenSize, "")
    }

    fun zoomVideo(parentWidth: Float, parentHeight: Float, videoWidth: Int, videoHeight: Int, screenSize: String, zoomType: String) {
        if (zoomType == "Zoom In") zoomPercentage += 10
        // Zoom Out floors at 10%, so 20 becomes 10 and 10 stays 10.
        if (zoomType == "Zoom Out") zoomPercentage = maxOf(10, zoomPercentage - 10)
        val widthScale = parentWidth / videoWidth
        val heightScale = parentHeight / videoHeight
        // Fit keeps the smaller scale and Crop the larger. For a 1280x720 video in a 320x470
        // parent the scales are 0.25 and about 0.653, giving 320x180 or 835x470, while Stretch
        // gives 320x470.
        val scale = if (screenSize == "Crop") maxOf(widthScale, heightScale) else minOf(widthScale, heightScale)
        val zoom = zoomPercentage / 100f
        layoutParams.width = ((if (screenSize == "Stretch") parentWidth else videoWidth * scale) * zoom).toInt()
        layoutParams.height = ((if (screenSize == "Stretch") parentHeight else videoHeight * scale) * zoom).toInt()
        requestLayout()
    }
}
