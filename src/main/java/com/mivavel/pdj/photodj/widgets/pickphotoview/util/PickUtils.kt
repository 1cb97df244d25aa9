/*
 * A single instance on the application context supplies the screen width and dp-to-pixel
 * conversion. getInstance builds it on the first call and returns the same instance after that.
 */
package com.mivavel.pdj.photodj.widgets.pickphotoview.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import java.io.File

class PickUtils private constructor(private val context: Context) {

    val widthPixels: Int get() = context.resources.displayMetrics.widthPixels

    /**
     * Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5 px.
     */
    fun dp2px(dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** The file a camera shot is written to. */
    fun getPhotoFile(context: Context): File = File(context.getExternalFilesDir(null) ?: context.filesDir, "pick_camera.jpg")

    fun getUri(file: File): Uri = Uri.fromFile(file)

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: PickUtils? = null

        fun getInstance(context: Context): PickUtils =
            instance ?: PickUtils(context.applicationContext).also { instance = it }
    }
}
