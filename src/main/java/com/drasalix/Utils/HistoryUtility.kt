/*
 * Records played videos in the app's "history" file, newest first: each call reads the whole
 * serialized list, removes entries with the same data, inserts the video at the front and rewrites
 * the file.
 */
package com.drasalix.Utils

import android.content.Context
import com.drasalix.models.Video
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object HistoryUtility {
    fun addItem(context: Context, video: Video) {
        val file = File(context.filesDir, "history")
        val history = if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() as ArrayList<Video> } else ArrayList()
        history.removeAll { it.data == video.data }
        history.add(0, video)
        ObjectOutputStream(file.outputStream()).use { it.writeObject(history) }
    }
}
