/*
 * Glide options for grid thumbnails: cropped to fill the cell, gray while loading, and with the
 * transformed image cached on disk.
 */
package com.mivavel.pdj.photodj.widgets.pickphotoview.util

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.mivavel.pdj.photodj.R

object GlideHelper {
    fun imageLoadOption(): RequestOptions = RequestOptions()
        .centerCrop()
        .placeholder(R.color.pick_gray)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
}
