/*
 * An image view that shows one photo file fitted inside its bounds. The photo is loaded through
 * Glide into a target on the view itself, and clear cancels the load and empties the view.
 */
package com.mivavel.pdj.photodj.ui.show

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * One page of the presentation: the photo at a file path, fitted to the screen.
 */
class PreviewImage(context: Context) : AppCompatImageView(context) {

    init {
        scaleType = ScaleType.FIT_CENTER
        adjustViewBounds = true
    }

    /** Loads the photo at path; onLoaded runs once it shows. */
    fun setImage(path: String, onLoaded: () -> Unit) {
        // path must be an absolute file path, since it is turned into a file URI.
        Glide.with(context.applicationContext).load(Uri.parse("file://$path"))
            .into(object : CustomViewTarget<PreviewImage, Drawable>(this) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    view.setImageDrawable(resource)
                    onLoaded()
                }

                // onLoaded runs only on success; a failed load just shows Glide's error drawable,
                // if there is one.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    view.setImageDrawable(errorDrawable)
                }

                override fun onResourceCleared(placeholder: Drawable?) {
                    view.setImageDrawable(placeholder)
                }
            })
    }

    /**
     * Cancels any pending load before emptying the view.
     */
    fun clear() {
        Glide.with(context.applicationContext).clear(this)
        setImageDrawable(null)
    }
}
