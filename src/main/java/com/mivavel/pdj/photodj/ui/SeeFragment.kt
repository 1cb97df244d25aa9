/*
 * Shows a web page in a WebView and lets a single tap slide the host's bottom navigation out of
 * view and back. onViewCreated configures the WebView, shows a spinner, loads the page and routes
 * touches through a gesture detector whose listener is this fragment. The shown flag is shared
 * state: onSingleTapUp flips it, onPageFinished clears it, and hideOrShowToolbar animates the
 * navigation to match it. Links followed inside the page open in an external app instead of in the
 * WebView.
 */
package com.mivavel.pdj.photodj.ui

import android.animation.Animator
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.FragmentActivity
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.kaopiz.kprogresshud.KProgressHUD
import com.mivavel.pdj.photodj.R

class SeeFragment : BaseFragment(), GestureDetector.OnGestureListener {

    /**
     * True while the bottom navigation should be visible; it starts true and becomes false once
     * the page finishes loading.
     */
    private var shown = true
    /**
     * Created lazily on the first touch, because requireActivity() only succeeds once the fragment
     * is attached.
     */
    private val gestureDetector: GestureDetectorCompat by lazy { GestureDetectorCompat(requireActivity(), this) }

    private lateinit var progressHUD: KProgressHUD

    override fun onShowPress(e: MotionEvent?) {
        println("onShowPress=>")
    }

    /**
     * Each tap inverts the flag, so taps alternate between hiding and showing the navigation.
     */
    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        shown = !shown
        println("onShowPress(shown)=>$shown")
        hideOrShowToolbar()
        return true
    }

    /**
     * The touch listener feeds every event to this detector and then hands it on to the WebView,
     * so a tap toggles the navigation while the page still scrolls and follows links.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    /**
     * Fling and scroll are reported as handled but do nothing here; the page still scrolls because
     * the WebView receives the same events.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent?) {
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_see, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val myWebView: WebView = requireView().findViewById(R.id.seeWebView)
        val webSettings: WebSettings = myWebView.settings
        // JavaScript and DOM storage are enabled so the loaded page's scripts can run and keep
        // local storage.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        myWebView.webChromeClient = WebChromeClient()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode exists only from Lollipop on, hence the version check. It lets
            // the page load http resources while served over https.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        myWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any URL starting with "http" is handed to an external app through ACTION_VIEW.
                // Returning true for every URL keeps the WebView on its page, and URLs with other
                // schemes are not opened at all.
                if(url.startsWith("http")){
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressHUD.dismiss()
                // After loading, the navigation slides away so the page fills the screen until the
                // user taps.
                shown = false
                hideOrShowToolbar()
            }
        }

        // The spinner is dismissed in onPageFinished. It is cancellable, so the user can also
        // close it if the page never finishes. It is made for each view, since this retained
        // fragment outlives the activity that showed the last one.
        progressHUD = KProgressHUD.create(activity)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Please wait")
            .setCancellable(true)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        progressHUD.show()
        myWebView.loadUrl("https://app.example/#mobile")
        Answers.getInstance().logContentView(
            ContentViewEvent().putContentId("See.Screen").putContentName("See").putContentType("Screen")
        )
        myWebView.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event); false }

    }

    private fun hideOrShowToolbar() {
        try {
            // Returns early when the fragment has no activity or the activity has no navigation
            // view, so late tap or page callbacks do nothing.
            val hostActivity: FragmentActivity = activity ?: return
            hostActivity.findViewById<BottomNavigationView>(R.id.navigation) ?: return
            hostActivity.findViewById<BottomNavigationView>(R.id.navigation)
                .animate()
                .translationY(if (shown) 0F else (hostActivity.findViewById<BottomNavigationView>(R.id.navigation).height.toFloat()))
                .setInterpolator(DecelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    // The bar is made visible at the start so that a bar left GONE by an earlier
                    // hide can slide back into view.
                    override fun onAnimationStart(p0: Animator?) {
                        val currentActivity = this@SeeFragment.activity ?: return
                        val navigation: BottomNavigationView = currentActivity.findViewById(R.id.navigation) ?: return
                        navigation.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(p0: Animator?) {
                        val currentActivity = this@SeeFragment.activity ?: return
                        val navigation: BottomNavigationView = currentActivity.findViewById(R.id.navigation) ?: return
                        // GONE is applied only after a hide animation completes, which frees the
                        // bar's layout space for the page.
                        navigation.visibility = if (shown) View.VISIBLE else View.GONE
                    }

                    override fun onAnimationCancel(p0: Animator?) {
                        val currentActivity = this@SeeFragment.activity ?: return
                        val navigation: BottomNavigationView = currentActivity.findViewById(R.id.navigation) ?: return
                        // A cancelled animation leaves the bar visible, whichever direction it was
                        // moving.
                        navigation.visibility = View.VISIBLE
                    }

                    override fun onAnimationRepeat(p0: Animator?) {
                    }
                })
                .start()
        } catch (ie: InterruptedException) {
            ie.printStackTrace()
            requireActivity().findViewById<BottomNavigationView>(R.id.navigation).animate().cancel()
        }
    }

}
