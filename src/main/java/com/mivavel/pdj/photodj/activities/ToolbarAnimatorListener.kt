/*
 * Keeps the app bar's visibility in step with a show or hide animation. A show animation makes the
 * bar visible as soon as it starts, and a hide animation sets it gone only once it ends.
 */
package com.mivavel.pdj.photodj.activities

import android.animation.Animator
import android.view.View

class ToolbarAnimatorListener(private  val show:Boolean,private val activity:MainActivity):Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        if(!show) {
            activity.appbar.visibility = View.GONE
        }
    }

    /**
     * A cancelled animation of either kind leaves the bar visible.
     */
    override fun onAnimationCancel(animation: Animator) {
        activity.appbar.visibility = View.VISIBLE
    }

    override fun onAnimationStart(animation: Animator) {
        if(show) {
            activity.appbar.visibility = View.VISIBLE
        }
    }

}
