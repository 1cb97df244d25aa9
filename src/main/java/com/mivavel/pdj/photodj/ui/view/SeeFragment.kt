/*
 * Shows a QR code fetched over HTTP, then receives images through RTCClient and displays them in
 * place of the code. startSession builds the RTCClient and a socket.io socket. When the socket
 * connects, onConnect fetches the QR code and a session number and sends that number as AUTH. The
 * server's ON_AUTH starts the client, whose offers and candidates go out on the socket while
 * Base64 answers and candidates come back in. endSession removes every listener, closes the socket
 * and drops the client, and the lifecycle callbacks reconnect or restart from rtcClient and the
 * socket state.
 */
package com.mivavel.pdj.photodj.ui.view

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.view.GestureDetectorCompat
import androidx.transition.Fade
import com.kaopiz.kprogresshud.KProgressHUD
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.api.RTCClient
import com.mivavel.pdj.photodj.api.RTCClientProtocol
import com.mivavel.pdj.photodj.ui.BaseFragment
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class SeeFragment : BaseFragment(), GestureDetector.OnGestureListener {
    lateinit var qrCodeImageView: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var slideImageView: ImageView
    private lateinit var slideImageView2: ImageView
    private lateinit var qrContainer: FrameLayout
    private lateinit var slidesContainer: FrameLayout
    /**
     * Read once per instance and used both as the socket.io endpoint and as the base of the QR
     * code request.
     */
    val base_url = GlobalData.slidesHost

    lateinit var socket: Socket
    /**
     * Filled from the Session-Number response header in onConnect and sent with the AUTH event.
     */
    var rememberSessionId: String = ""
    /**
     * Keeps onConnect to one QR fetch per connection; onDisconnect and endSession clear it so a
     * later connect fetches again.
     */
    private var isConnected = false
    /**
     * Null means no live session: endSession nulls it and onResume checks it to decide between a
     * full restart and a plain reconnect.
     */
    private var rtcClient: RTCClient? = null

    private val gestureDetector: GestureDetectorCompat by lazy {
        GestureDetectorCompat(requireContext(), this)
    }
    internal lateinit var progressHUD: KProgressHUD

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_see, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Made for each view, since this retained fragment outlives the activity of the last one.
        progressHUD = KProgressHUD.create(activity)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Please wait")
            .setCancellable(true)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        val fadeTransition = Fade().apply { duration = 600 }
        progressBar = view.findViewById(R.id.progressBar)
        qrCodeImageView = view.findViewById(R.id.qrCodeImageView)
        slideImageView = view.findViewById(R.id.slideImageView)
        val testButton: Button = view.findViewById(R.id.testButton)
        val closeButton: Button = view.findViewById(R.id.closeButton)

        qrContainer = view.findViewById(R.id.qr_container)
        slidesContainer = view.findViewById(R.id.slides_container)
        slideImageView2 = view.findViewById(R.id.slideImageView2)

        // Only slideImageView is forced invisible here, and onImageDataReady picks its target by
        // slideImageView2's visibility, so the layout's initial state for slideImageView2 decides
        // which view shows the first image.
        slideImageView.visibility = View.INVISIBLE
        progressBar.visibility = View.GONE

        closeButton.setOnClickListener {
            endSession()
        }
        testButton.setOnClickListener {
        }

        // onResume runs right after this, finds rtcClient already set, and only calls connect if
        // the socket has not connected yet.
        startSession()
    }

    /**
     * socket.io calls listeners off the main thread, so the work is posted to the UI thread, where
     * isConnected is read and written.
     */
    private val onConnect =
        Emitter.Listener {
            requireActivity().runOnUiThread {
                Timber.d("socket(onConnect)=>")

                if (!isConnected) {
                    isConnected = true

                    val client = OkHttpClient()
                    val url = URL("${base_url}/api/get_qr_code")

                    // OkHttp's execute blocks until the response arrives, which is why the request
                    // sits inside doAsync rather than in the UI-thread block.
                    doAsync {
                        val request = Request.Builder()
                            .url(url)
                            .build()

                        val response = client.newCall(request).execute()
                        val body = response.body!!
                        val session = response.header("Session-Number")
                        Timber.d("response(session)=>$session")

                        requireActivity().runOnUiThread {
                            rememberSessionId = session!!

                            Timber.d("*socket* emit.sessionId=>$rememberSessionId")
                            socket.emit("AUTH", rememberSessionId)

                            // The first 22 characters of the response text are dropped and the
                            // rest is decoded as Base64 into the QR image.
                            qrCodeImageView.setExistImage(body.string().substring(22))

                            progressHUD.dismiss()
                        }
                    }
                }
            }
        }
    /**
     * endSession also removes the listeners, so after a disconnect nothing comes back until
     * onResume sees the null rtcClient and calls startSession.
     */
    private val onDisconnect =
        Emitter.Listener {
            requireActivity().runOnUiThread {
                isConnected = false

                endSession()
                Timber.d("socket(onDisconnect)=>")
            }
        }
    private val onConnectError =
        Emitter.Listener {
            requireActivity().runOnUiThread {
                Timber.d("socket(onConnectError)=>${it.first()}")

                endSession()
            }
        }

    private fun startSession() {
        requireActivity().runOnUiThread {
            progressHUD.show()
        }
        // Created before the socket listeners, because ON_AUTH, ON_REMOTE_ANSWER and ON_REMOTE_ICE
        // all go through rtcClient. After endSession nulls it, those events are ignored.
        rtcClient = RTCClient(requireContext(), object: RTCClientProtocol {
            // onSent reports true as soon as emit is called; delivery to the server is not
            // awaited.
            override fun onOfferReady(offer: String, onSent: (Boolean) -> Unit) {
                Timber.d("RTCClient.onOfferReady=>")
                socket.emit("local_offer", offer)
                onSent(true)
            }

            override fun onICECandidateReady(candidate: String) {
                Timber.d("RTCClient.onICECandidateReady=>")
                socket.emit("local_candidate", candidate)
            }

            override fun onNegotiatingError(error: Int) {
                Timber.d("RTCClient.onNegotiatingError=>$error")
                endSession()
            }

            override fun onConnected() {
                Timber.d("RTCClient.onConnected=>")
            }

            override fun showProgress() {
                Timber.d("RTCClient.showProgress=>")
            }

            override fun onDisconnected() {
                Timber.d("RTCClient.onDisconnected=>")
                endSession()
            }

            // The two image views take turns. With slideImageView2 invisible, the new bitmap goes
            // there and slideImageView is hidden. The next image then finds slideImageView2
            // visible and lands in slideImageView. Any other visibility value, GONE included,
            // takes the else branch.
            override fun onImageDataReady(bytes: ByteArray, fileType: String) {
                Timber.d("RTCClient.onImageDataReady=>")

                requireActivity().runOnUiThread {
                    progressHUD.dismiss()
                    showPhotos()

                    if (slideImageView2.visibility == View.INVISIBLE) {
                        slideImageView2.visibility = View.VISIBLE
                        slideImageView.visibility = View.INVISIBLE

                        slideImageView2.setImageBitmap(
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                    } else {
                        slideImageView.visibility = View.VISIBLE
                        slideImageView2.visibility = View.INVISIBLE

                        slideImageView.setImageBitmap(
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                    }
                }
            }
        })
        try {
            val options = IO.Options()
            options.transports = arrayOf("websocket")
            // Restricting transports to websocket skips the polling transport socket.io would
            // otherwise try first.
            socket = IO.socket(base_url, options)
            socket.run {
                on(Socket.EVENT_CONNECT, onConnect)
                on(Socket.EVENT_DISCONNECT, onDisconnect)
                on(Socket.EVENT_CONNECT_ERROR, onConnectError)
                // The server ending a session tears everything down and builds a new socket and
                // client, so a fresh QR code is fetched on the next connect.
                on("END_SESSION") {
                    requireActivity().runOnUiThread {
                        endSession()
                        startSession()
                    }
                }
                // ON_AUTH is the server's reply to AUTH; starting the client here is what leads to
                // onOfferReady and the local_offer emit.
                on("ON_AUTH") {
                    rtcClient?.startClient()
                }
                on("ON_REMOTE_ANSWER") { args ->
                    val answer = args.first().toString()

                    Timber.d("socket(ON_REMOTE_ANSWER)=>$answer")

                    // Remote answers and candidates arrive as Base64-encoded UTF-8 text.
                    val base64DecodedByteArray = Base64.decode(answer, Base64.DEFAULT)
                    val answerStr = String(base64DecodedByteArray, Charsets.UTF_8)

                    Timber.d("socket(answerStr)=>$answerStr")

                    rtcClient?.setRemoteAnswer(answerStr)
                }
                on("ON_REMOTE_ICE") { args ->
                    val candidateBase64 = args.first().toString()

                    Timber.d("socket(ON_REMOTE_ICE)=>$candidateBase64")

                    val base64DecodedByteArray = Base64.decode(candidateBase64, Base64.DEFAULT)
                    val iceStr = String(base64DecodedByteArray, Charsets.UTF_8)

                    Timber.d("socket(iceStr)=>$iceStr")

                    rtcClient?.addRemoteIceCandidate(iceStr)
                }

                // The socket was just created, so this check passes on every call and connect
                // always starts.
                if (!connected()) {
                    connect()
                }
            }
        } catch (exp: Exception) {
            exp.printStackTrace()

            endSession()
        }
    }
    /**
     * The UI reset is posted to the main thread, but the socket and client teardown below runs on
     * whichever thread called in, including socket and RTCClient callback threads.
     */
    private fun endSession() {
        requireActivity().runOnUiThread {
            slidesContainer.visibility = View.GONE
            qrContainer.visibility = View.VISIBLE

            progressHUD.dismiss()
        }
        // Removing the listeners first keeps a closing socket from calling back into this
        // fragment. Disconnect runs only while it is still connected; close always runs, so a
        // socket that never connected stops retrying.
        socket.run {
            off(Socket.EVENT_CONNECT)
            off(Socket.EVENT_DISCONNECT)
            off(Socket.EVENT_CONNECT_ERROR)
            off("RECEIVE_MESSAGE")
            off("ON_AUTH")
            off("ON_REMOTE_ANSWER")
            off("ON_REMOTE_ICE")
            off("END_SESSION")
            if (connected()) {
                disconnect()
                isConnected = false
            }
            close()
        }

        // Stopping before nulling lets the client shut down while still reachable; afterwards the
        // rtcClient?. calls in the socket handlers do nothing.
        rtcClient?.stopClient()
        rtcClient = null
    }
    /**
     * The visibility check makes the swap from QR code to slides happen once per session; later
     * images only change the two image views.
     */
    private fun showPhotos() {
        if (slidesContainer.visibility == View.GONE) {
            slidesContainer.visibility = View.VISIBLE
            qrContainer.visibility = View.GONE
        }
    }
    /**
     * Flipped on each single tap and passed to hideOrShowToolbar.
     */
    private var shown = true
    override fun onShowPress(e: MotionEvent) {
        Timber.d("onShowPress=>")
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        shown = !shown

        Timber.d("onShowPress(shown)=>$shown")

        hideOrShowToolbar(shown)

        return true
    }

    /**
     * GestureDetector stops following a gesture whose onDown returns false, so returning true is
     * what lets onSingleTapUp fire.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {

    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()

        // A session that ended while paused starts again from scratch. Otherwise reconnecting
        // lets onConnect fetch a new QR code.
        if (rtcClient == null) {
            startSession()
        } else if (!socket.connected()) {
            socket.connect()
        }
    }

    /**
     * socket.io raises its disconnect event for a client-side disconnect as well, so onDisconnect
     * then runs endSession, and onResume later takes the startSession branch.
     */
    override fun onPause() {
        super.onPause()

        if (socket.connected()) {
            socket.disconnect()
        }
        progressHUD.dismiss()
    }

    /**
     * endSession may already have run from a disconnect; a second call closes the already closed
     * socket again and finds rtcClient null.
     */
    override fun onDestroy() {
        super.onDestroy()

        endSession()
    }
    /**
     * An empty string leaves the current image in place. Invalid Base64 makes Base64.decode throw,
     * and bytes that are not an image make decodeByteArray return null, which clears the view.
     */
    fun ImageView.setExistImage(base64String: String) {
        if (base64String.isNotEmpty()) {
            val base64DecodedByteArray = Base64.decode(base64String, Base64.DEFAULT)

            setImageBitmap(
                BitmapFactory.decodeByteArray(
                    base64DecodedByteArray,
                    0,
                    base64DecodedByteArray.size
                )
            )
        }
    }
}
