/*
 * Shows the selected photos in a swipeable pager and serves the photo on screen as a JPEG to a
 * remote viewer, either over an RTC session or over a local HTTP server on port 8080. When a
 * transport is up, each page change shows a progress HUD, updates the counter and re-encodes that
 * page's photo into currentJpeg. The servers read that buffer through getCurrentPhoto, and
 * photoSent dismisses the HUD. For version "v2" the activity first asks the event host for an RTC
 * offer and starts the HTTP server if none comes back; requestRTCSessionWithAnswer and
 * requestRTCSessionWithIce post to the same host. Closing may end the session on the host, then
 * sets the PREVIEW_PHOTO_DATA result and finishes, guarded so it runs once.
 */
package com.mivavel.pdj.photodj.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.api.ImageMetaData
import com.mivavel.pdj.photodj.api.RTCServer
import com.mivavel.pdj.photodj.api.WiFiNanoHTTPDServer
import com.mivavel.pdj.photodj.api.WiFiServerInterface
import com.mivavel.pdj.photodj.ui.show.PreviewImage
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.IOException

class SelectedPhotosActivity : BaseActivity(), WiFiServerInterface {
    @Volatile var currentJpeg = ByteArrayOutputStream()
    /**
     * Stays null unless the HTTP transport is chosen; onStart and onStop start and stop it only
     * while it is set.
     */
    private var server : WiFiNanoHTTPDServer? = null
    /**
     * Set only after a v2 offer arrives; finishForResult uses its connection state to decide
     * whether to end the host session.
     */
    var rtcServer : RTCServer? = null

    /**
     * Returns the buffer of the last photo that preparePhoto finished for the page shown.
     */
    override fun getCurrentPhoto() : ImageMetaData {
        return ImageMetaData(currentJpeg, "image/jpg")
    }

    private lateinit var roomButton: Button
    private lateinit var closeButton: Button
    private lateinit var titleText: AppCompatTextView
    internal lateinit var viewPager: ViewPager
    private lateinit var nameText: AppCompatTextView

    /**
     * Evaluated once, when the activity is constructed: the album's slide ids if an album is
     * selected, otherwise the picker's selection. Each entry is used as a file path.
     */
    private val selectImages = GlobalData.selectedAlbum?.slides?.map { it.localId } ?: PickPhotoHelper.selectImages

    /**
     * Built on first use, which is the adapter's first instantiateItem.
     */
    private val imageViews: List<PreviewImage> by lazy {
        createImageViews()
    }

    /**
     * Posted to the main thread because the caller may run on another thread.
     */
    override fun photoSent() {
        runOnUiThread {
            progressHUD.dismiss()
        }
    }

    /**
     * A dismiss that throws is logged rather than crashing the posted task.
     */
    private fun startHideHUDTimer(ms: Long = 10) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            try {
                progressHUD.dismiss()
            } catch (e: Exception) {
                Timber.e("Error dismissing HUD", e)
            }
        }, ms)
    }

    internal fun showHUDProgress() {
        // When called on the main thread, the dismissal is posted before show runs, so it always
        // runs after the show. The 3000 ms timer closes the HUD even if photoSent never comes.
        startHideHUDTimer(3000)
        progressHUD.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pick_activty_preview_photo)

        roomButton = findViewById(R.id.roomButton)
        closeButton = findViewById(R.id.closeButton)
        titleText = findViewById(R.id.titleText)
        viewPager = findViewById(R.id.viewPager)
        nameText = findViewById(R.id.nameText)
        // initToolbar needs the views bound above.
        initToolbar()
    }

    override fun onDestroy() {
        // If close or back already ran finishForResult, the closing flag makes this call a no-op.
        finishForResult()

        super.onDestroy()
    }

    private fun initToolbar() {
        roomButton.visibility = View.INVISIBLE
        val selectedAlbum = GlobalData.selectedAlbum
        if (selectedAlbum == null) {
            nameText.text = ""
            nameText.visibility = View.INVISIBLE
        } else {
            nameText.text = selectedAlbum.name
            nameText.visibility = View.VISIBLE
        }
        // Without a model the method stops here, so no close listener, adapter or transport is set
        // up; only the album name is shown.
        GlobalData.model ?: return

        closeButton.setOnClickListener {
            finishForResult()
        }

        // The counter is 1-based, so position 2 of 5 photos shows "3/5".
        titleText.text = "1/${selectImages.size}"

        viewPager.adapter = ListPageAdapter()
        viewPager.currentItem = 0

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                Timber.d("onPageSelected()=>$position")
                showHUDProgress()
                titleText.text = "${position + 1}/${selectImages.size}"
                // check for network
                if ((rtcServer?.connected() == true) || server != null) {
                    // Without a live transport no photo is encoded. Page 0 is prepared separately
                    // once a transport is chosen.
                    preparePhoto(position)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        Timber.d("GlobalData.versionCode=>${GlobalData.versionCode}")
        if (GlobalData.versionCode == "v2") {
            // OkHttp calls back on its own thread, so the result is moved to the main thread
            // before server or rtcServer is touched.
            requestRTCOffer() { error, offer, sessionToken ->
                runOnUiThread {
                    if (error || offer == null || sessionToken == null) {
                        // A failed request or a missing offer or token leads to the HTTP server.
                        // It is started here because onStart may already have run by the time this
                        // response arrives.
                        server = WiFiNanoHTTPDServer(this@SelectedPhotosActivity, 8080)
                        server?.start()
                        preparePhoto(0)
                    } else {
                        // The response's "candidate" field arrives here as sessionToken.
                        rtcServer = RTCServer(this@SelectedPhotosActivity, offer, sessionToken, RtcServerProtocolHandler(this));
                        rtcServer?.startServer()
                    }
                }
            }
        } else {
            // Not started here; onStart, which follows onCreate, starts it.
            server = WiFiNanoHTTPDServer(this, 8080)
            preparePhoto(0)
        }
    }

    internal fun preparePhoto(pos: Int){
        // Positions past the end, including every position when the list is empty, are ignored.
        if (selectImages.size <= pos) return

        val path = selectImages[pos]

        // Without explicit dimensions, submit() loads at the original size. The blocking get on
        // the future happens off the main thread below.
        val futureBitmap = Glide.with(this)
            .asBitmap()
            .load(Uri.parse("file://$path"))
            .submit()

        doAsync {
            val bitmap = withContext(Dispatchers.IO) {
                // Waits on the IO dispatcher until Glide delivers the bitmap.
                preparePhotoBitmap(futureBitmap)
            }

            // Each photo is compressed at JPEG quality 100 into a buffer of its own, which replaces
            // the served one only while its page is still shown. A read in progress keeps its
            // buffer whole, and a late load can't replace a newer page's photo.
            val photo = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, photo)
            if (pos == viewPager.currentItem) currentJpeg = photo
            // Releases the Glide target once its pixels are encoded.
            Glide.with(this@SelectedPhotosActivity).clear(futureBitmap)

            uiThread(PreparePhotoUi(this@SelectedPhotosActivity, pos))
        }
    }

    private fun createImageViews(): List<PreviewImage> {
        val list = ArrayList<PreviewImage>()

        val count = 5
        // `1 until count` yields i = 1..4, so four views are made, matching the % 4 in
        // ListPageAdapter.
        for (i in 1 until count) {
            list.add(PreviewImage(this))
        }

        return list
    }

    /**
     * Set by the first finishForResult call and never reset, so every later call returns at once.
     */
    var closing: Boolean = false

    internal fun finishForResult() {
        if (closing) {
            return
        }
        closing = true

        // A connected RTC server ends the host session first. One that never connected finishes
        // without a request. With no RTC server (HTTP mode), the session is ended too.
        rtcServer?.let {
            if (it.connected()) {
                endSession {
                   val data = Intent()
                   data.setClass(this@SelectedPhotosActivity, MainActivity::class.java)
                   setResult(PickConfig.PREVIEW_PHOTO_DATA, data)
                   finish()
                }
            } else {
                // Finishes on the main thread without contacting the host.
                runOnUiThread {
                    val data = Intent()
                    data.setClass(this, MainActivity::class.java)
                    setResult(PickConfig.PREVIEW_PHOTO_DATA, data)
                    finish()
                }
            }
        } ?: run {
            endSession {
                val data = Intent()
                data.setClass(this@SelectedPhotosActivity, MainActivity::class.java)
                setResult(PickConfig.PREVIEW_PHOTO_DATA, data)
                finish()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is handled here alone, so the activity finishes only once the result is set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishForResult()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onStop() {
        super.onStop()
        // Stops serving while the activity is not visible; it does nothing while server is null.
        server?.stop()
    }

    override fun onStart() {
        super.onStart()
        server?.start()
    }

    internal fun sendImage(pos: Int) {
        // The position only reaches the log; the command carries no index.
        doAsync(sendImageTask(pos))
    }

    /**
     * The callback gets "ok" or "error". Every caller here ignores it and finishes either way.
     */
    private fun endSession(callback: (String) -> Unit) {
        doAsync() {
            val client = OkHttpClient()

            val url = "${GlobalData.eventHost}/api/event?act=end&sid=${GlobalData.sessionId}"
            Timber.d("endSession(url)=>$url")
            val request = Request.Builder().url(url).get().build()

            try {
                // A blocking call, so it runs inside doAsync. Only an IOException leads to the
                // failure path.
                val response = client.newCall(request).execute()
                val body = response.body!!
                val json = body.string()
                Timber.d("sendImage->$json")

                // The response content is only logged.
                uiThread(endSessionSuccess(callback))
            } catch (e: IOException) {

                e.printStackTrace()

                uiThread(endSessionFailure(callback))
            }
        }
    }

    private fun requestRTCOffer(callback: (Boolean, String?, String?) -> Unit) {
        val client = OkHttpClient()
        val url = "${GlobalData.eventHost}/api/rtc?sid=${GlobalData.sessionId}"
        Timber.d("requestRTCOffer(url)=>$url")
        val request = Request.Builder().url(url).get().build()
        // Asynchronous; the callback runs on an OkHttp thread.
        client.newCall(request).enqueue(requestRtcOfferCallback(callback))
    }

    @Throws(JSONException::class)
    internal fun requestRTCSessionWithAnswer(answer: String, callback: (Boolean) -> Unit) {
        // Base64.DEFAULT wraps the output with line breaks.
        val answerBase64 = Base64.encodeToString(answer.toByteArray(), Base64.DEFAULT)
        val mediaType = "application/json; charset=utf-8".toMediaType()

        // Sends the JSON object {"sid", "answer"} as the POST body.
        val body = JSONObject().run {
            put("sid", GlobalData.sessionId)
            put("answer", answerBase64)
            toString().toRequestBody(mediaType)
        }

        val client = OkHttpClient()
        val url = "${GlobalData.eventHost}/api/rtc"
        Timber.d("requestRTCSessionWithAnswer(url)=>$url")
        val request = Request.Builder().url(url).post(body).build()
        // callback(true) only for a 2xx status and false on network failure.
        client.newCall(request).enqueue(requestRtcSessionWithAnswerCallback(callback))
    }

    internal fun requestRTCSessionWithIce(ice: String, callback: (Boolean) -> Unit) {
        // Encoded the same way as the answer. The body uses the key "ice_candidate" instead of
        // "answer".
        val candidateBase64 = Base64.encodeToString(ice.toByteArray(), Base64.DEFAULT)
        val mediaType = "application/json; charset=utf-8".toMediaType()

        val body = JSONObject().run {
            put("sid", GlobalData.sessionId)
            put("ice_candidate", candidateBase64)
            toString().toRequestBody(mediaType)
        }

        val client = OkHttpClient()
        val url = "${GlobalData.eventHost}/api/rtc"
        Timber.d("requestRTCSessionWithIce(url)=>$url")
        val request = Request.Builder().url(url).post(body).build()
        client.newCall(request).enqueue(requestRtcSessionWithIceCallback(callback))
    }

    /**
     * Future.get blocks the calling thread and rethrows a failed load as an exception, so it must
     * not run on the main thread.
     */
    private fun preparePhotoBitmap(futureBitmap: FutureTarget<Bitmap>): Bitmap = futureBitmap.get()

    /**
     * Tells the viewer that the prepared photo is ready; it then asks for it over the data channel.
     */
    private fun sendImageTask(pos: Int): suspend CoroutineScope.() -> Unit = {
        Timber.d("sendImageTask()=>$pos")
        rtcServer?.sendCommand("next_image_ready")
    }

    /**
     * Wraps the callback as a coroutine block for uiThread; the string tells the two outcomes
     * apart.
     */
    private fun endSessionSuccess(callback: (String) -> Unit): suspend CoroutineScope.() -> Unit = { callback("ok") }

    private fun endSessionFailure(callback: (String) -> Unit): suspend CoroutineScope.() -> Unit = { callback("error") }

    /**
     * Hands the viewer's offer and candidate on; any failure, or a session without both, reports an
     * error.
     */
    private fun requestRtcOfferCallback(callback: (Boolean, String?, String?) -> Unit) = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // A network failure reports an error with no values.
            callback(true, null, null)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // The body is parsed before the status is checked, so a non-JSON error page lands
                // in the JSONException branch.
                val json = JSONObject(response.body!!.string())
                // optString with a null fallback gives null for a missing key; the caller in
                // initToolbar treats that null as an error.
                if (response.isSuccessful) callback(false, json.optString("offer", null), json.optString("candidate", null))
                else callback(true, null, null)
            } catch (e: JSONException) {
                callback(true, null, null)
            }
        }
    }

    private fun requestRtcSessionWithAnswerCallback(callback: (Boolean) -> Unit) = deliveryCallback(callback)

    private fun requestRtcSessionWithIceCallback(callback: (Boolean) -> Unit) = deliveryCallback(callback)

    /**
     * Shared by the answer and ICE posts. It reports true only for a 2xx status and runs on an
     * OkHttp thread.
     */
    private fun deliveryCallback(callback: (Boolean) -> Unit) = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            callback(false)
        }

        override fun onResponse(call: Call, response: Response) {
            // Closed at once because only the status code is needed, and isSuccessful reads the
            // code, not the body.
            response.close()
            callback(response.isSuccessful)
        }
    }

    /**
     * Passed to setImage; it only logs.
     */
    private fun instantiateItemCallback(): () -> Unit = {
        Timber.d("instantiateItem: photo shown")
    }

    /**
     * Rotates four PreviewImage views across all pages.
     */
    private inner class ListPageAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return selectImages.size
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            // Compares by identity, since instantiateItem returns the view itself as the page key.
            return view === any
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Position 6 maps to view 2; any four consecutive positions use four distinct views.
            val viewPos = position % 4
            val imageView = imageViews[viewPos]

            val params = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // Gives the reused view this page's path.
            imageView.setImage(selectImages[position], instantiateItemCallback())
            container.addView(imageView, params)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            val viewPos = position % 4
            val imageView = imageViews[viewPos]
            // Uses the same mapping as instantiateItem; the view is cleared before a later
            // position reuses it.
            container.removeView(imageView)
            imageView.clear()
        }
    }

    companion object {
        /**
         * The caller's onActivityResult receives PickConfig.PREVIEW_PHOTO_DATA as the result code
         * when this activity closes through finishForResult.
         */
        fun startActivity(
            activity: Activity,
            requestCode: Int
        ) {
            val intent =
                Intent(
                    activity,
                    SelectedPhotosActivity::class.java
                )
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
