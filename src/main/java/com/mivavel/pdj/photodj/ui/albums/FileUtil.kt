package com.mivavel.pdj.photodj.ui.albums

import android.content.Context
import android.net.Uri
import java.io.File

object FileUtil {
    /**
     * Copies the content at uri into a new file of the app's own, so an album keeps the picture
     * after the picker's grant ends.
     */
    fun from(context: Context, uri: Uri): File {
        val file = File.createTempFile("slide", ".jpg", context.getDir("slides", Context.MODE_PRIVATE))
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}
