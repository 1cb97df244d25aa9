/*
 * Gives fragments shared helpers: launching a block on the IO dispatcher, switching back to the
 * main thread inside it, tagged logging, and sliding MainActivity's navigation bar in or out.
 * doAsync and uiThread are used together: code inside doAsync calls uiThread to touch views. The
 * fragment instance is retained across configuration changes.
 */
package com.mivavel.pdj.photodj.ui

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.fragment.app.Fragment
import com.mivavel.pdj.photodj.activities.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BaseFragment : Fragment() {
    /**
     * The runtime subclass name, so each fragment's log lines carry their own name.
     */
    val TAG = this.javaClass.simpleName

    fun doAsync(block: suspend CoroutineScope.() -> Unit) {
        // Each call builds a new scope that is not tied to the fragment's lifecycle, so the block
        // keeps running after the fragment goes away.
        CoroutineScope(Dispatchers.IO).launch {
            block()
        }
    }

    /**
     * Suspends the caller until block finishes on the main thread, then resumes on the caller's
     * dispatcher.
     */
    suspend fun uiThread(block: suspend CoroutineScope.() -> Unit) {
        withContext(Dispatchers.Main) {
            block()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    fun p(s: String) {
        println("[$TAG] $s")
    }

    /**
     * Hiding slides the bar down by its own height, for example translationY 56f for a 56-pixel
     * bar, and then marks it GONE. Showing animates back to 0.
     */
    protected fun hideOrShowToolbar(shown: Boolean) {
        try {
            val mainActivity = activity as? MainActivity ?: return
            // Returns early when the activity has no navigation view.
            mainActivity.navigation ?: return
            mainActivity.navigation.animate().translationY(
                    if (shown) 0f else mainActivity.navigation.height.toFloat()).setInterpolator(
                    DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // Made visible at the start so the bar can be seen sliding in.
                    mainActivity.navigation.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // Set GONE only at the end so the slide-out stays visible while it runs.
                    mainActivity.navigation.visibility = if (shown) View.VISIBLE else View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {
                    // A cancelled animation leaves the bar visible whatever direction was asked
                    // for.
                    mainActivity.navigation.visibility = View.VISIBLE
                }
            }).start()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            val mainActivity = activity as? MainActivity
            // If interrupted, stops any animation still running on the bar.
            mainActivity?.navigation?.animate()?.cancel()
        }

    }
}
