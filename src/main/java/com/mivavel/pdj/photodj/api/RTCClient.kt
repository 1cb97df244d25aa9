/*
 * Sets up a WebRTC peer connection as the offering side, with one data channel, and receives a
 * chunked image over that channel. startClient builds the connection and the channel, creates an
 * offer and passes it to the controller. The caller then feeds the peer's reply to setRemoteAnswer
 * and the peer's candidates to addRemoteIceCandidate, while local candidates and the CONNECTED
 * state go back through the controller. Binary channel messages are stored as chunks, and JSON
 * text messages drive the transfer: the end of a file either requests missing chunks or joins the
 * chunks and passes them to onImageDataReady. Negotiation failures reach the controller as
 * negative codes.
 */
package com.mivavel.pdj.photodj.api

import android.content.Context
import java.nio.ByteBuffer
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

class RTCClient(private val context: Context, val controller: RTCClientProtocol) {
    /**
     * Raw SDP text of the last created offer, set in onCreateSuccess and read straight away to
     * build the JSON offer.
     */
    private var localOffer: String? = null
    private var peerConnection: PeerConnection? = null
    private var dataChannel: DataChannel? = null
    /**
     * JSON text of each gathered local candidate, emptied at the start of every
     * setupPeerConnection.
     */
    private var localIceCandidates = mutableListOf<String>()
    /**
     * Stays "Unknown" until the ICE state first becomes CONNECTED, DISCONNECTED or FAILED.
     */
    private var connectionState = "Unknown"

    /**
     * Lazy, so PeerConnectionFactory.initialize runs once, at the first setupPeerConnection call,
     * and always before the factory is built.
     */
    private val peerConnectionFactory by lazy {
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }


    private val connectionObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(p0: PeerConnection.SignalingState?) {
            Timber.d("onSignalingChange()=>${p0}");

        }

        override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {
            Timber.d("onIceConnectionChange()=>$p0");
            // Only CONNECTED notifies the controller; DISCONNECTED and FAILED just record the
            // state, and onDisconnected is not called from here.
            when(p0) {
                PeerConnection.IceConnectionState.CONNECTED -> {
                    connectionState = "Connected"
                    controller.onConnected()
                }
                PeerConnection.IceConnectionState.DISCONNECTED -> connectionState = "Disconnected"
                PeerConnection.IceConnectionState.FAILED -> connectionState = "Failed"
                else -> Unit
            }
        }

        override fun onIceConnectionReceivingChange(p0: Boolean) {
            Timber.d("onIceConnectionReceivingChange($p0)=>")
        }

        override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {
            Timber.d("onIceGatheringChange($p0)=>");
        }

        override fun onIceCandidate(p0: IceCandidate?) {
            Timber.d("onIceCandidate()=>")

            // Encodes the candidate as JSON with the keys candidate, sdpMid and sdpMLineIndex,
            // which are the same keys addRemoteIceCandidate reads, so both sides use one format.
            p0?.let {
                try {
                    val candidateJson = JSONObject().apply {
                        put("candidate", it.sdp)
                        put("sdpMid", it.sdpMid)
                        put("sdpMLineIndex", it.sdpMLineIndex)
                    }
                    localIceCandidates.add(candidateJson.toString())
                    controller.onICECandidateReady(candidateJson.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        }

        override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {
            Timber.d("onIceCandidatesRemoved($p0)=>");
        }

        override fun onAddStream(p0: MediaStream?) {
            Timber.d("onAddStream($p0)=>");
        }

        override fun onRemoveStream(p0: MediaStream?) {
            Timber.d("onRemoveStream($p0)=>");
        }

        override fun onDataChannel(p0: DataChannel?) {
            Timber.d("onDataChannel()=>");
        }

        override fun onRenegotiationNeeded() {
            Timber.d("onRenegotiationNeeded()=>");
        }

        override fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?) {
            Timber.d("onAddTrack()=>");
        }
    }

    // Data channel observer
    private val dataChannelObserver = object : DataChannel.Observer {
        override fun onBufferedAmountChange(p0: Long) {
            Timber.d("onBufferedAmountChange()=>");
        }

        override fun onStateChange() {
            Timber.d("onStateChange()=>${dataChannel?.state()}");
        }

        // Binary buffers are image chunks, appended in arrival order; text buffers are JSON
        // control messages handled by onMessageReceived.
        override fun onMessage(p0: DataChannel.Buffer?) {
            Timber.d("onMessage(${p0?.binary})=>");
            p0?.let {
                if (it.binary) {
                    // Handle binary data (file chunk)
                    val data = it.data
                    // Copies exactly the bytes between the buffer's position and its limit into a
                    // new array.
                    val bytes =
                        ByteArray(data.remaining()).apply { data.get(this) }
                    receivedChunks.add(bytes)
                    Timber.d("onMessage(receivedChunks)=>${receivedChunks.size}");

                } else {
                    // Handle text data
                    val data = it.data
                    val bytes =
                        ByteArray(data.remaining()).apply { data.get(this) }
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    val message = String(bytes)
                    // A text that is not a message, or lacks one of its fields, is skipped.
                    try { onMessageReceived(message) } catch (e: JSONException) {
                        Timber.d("onMessage(skipped)=>${e.message}")
                    }
                }
            }
        }
    }
    /**
     * Set from the chunksCount of a startOfFile message.
     */
    private var chunk_count: Int = 0
    /**
     * Filled by onMessage and joined and then emptied by onMessageReceived, so list order is the
     * byte order of the assembled image.
     */
    private val receivedChunks = ArrayList<ByteArray>()
    /**
     * Sent along with every assembled image, and stays "image/jpg" until a startOfFile message
     * replaces it.
     */
    private var fileType = "image/jpg"

    /**
     * Must run before setRemoteAnswer or addRemoteIceCandidate, because both call peerConnection
     * with ?. and do nothing while it is null.
     */
    fun startClient() {
        setupPeerConnection()
    }

    /**
     * Closes the channel before the connection; the fields are not reset, and a later startClient
     * builds a new connection.
     */
    fun stopClient() {
        dataChannel?.close()
        peerConnection?.close()
    }

    /**
     * Expects JSON with an "sdp" string, for example {"type":"answer","sdp":"v=0..."}; the type
     * field is ignored and the SDP is always applied as an ANSWER. A parse error or missing key
     * reports -5, and a rejected description reports -4 later, from the observer.
     */
    fun setRemoteAnswer(answer: String) {
        try {
            val jsonAnswer = JSONObject(answer)
            val sdp = jsonAnswer.getString("sdp")
            val remoteDescription = SessionDescription(SessionDescription.Type.ANSWER, sdp)
            peerConnection?.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(p0: SessionDescription?) {
                }

                override fun onSetSuccess() {
                    Timber.d("Set remote answer: OK")
                }

                override fun onCreateFailure(p0: String?) {
                }

                override fun onSetFailure(p0: String?) {
                    Timber.d("Failed to set remote offer: $p0")
                    controller.onNegotiatingError(-4)
                }
            }, remoteDescription)
        } catch (e: JSONException) {
            Timber.d("Failed to parse remote offer JSON: ${e.message}")
            controller.onNegotiatingError(-5)
        }
    }

    /**
     * All three keys are required; any exception, such as a missing key or a non-integer
     * sdpMLineIndex, reports -6.
     */
    fun addRemoteIceCandidate(remoteCandidate: String) {
        try {
            val candidateJson = JSONObject(remoteCandidate)
            val sdp = candidateJson.getString("candidate")
            val sdpMid = candidateJson.getString("sdpMid")
            val sdpMLineIndex = candidateJson.getInt("sdpMLineIndex")

            val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, sdp)
            peerConnection?.addIceCandidate(iceCandidate)
            Timber.d("Remote ICE candidate added successfully.")
        } catch (e: Exception) {
            Timber.d("Invalid remote ICE Candidate JSON")
            controller.onNegotiatingError(-6)
        }
    }

    private fun setupPeerConnection() {
        localIceCandidates.clear()

        // No ICE servers are configured, so no STUN or TURN server is used.
        val rtcConfig = PeerConnection.RTCConfiguration(ArrayList())
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, connectionObserver)


        peerConnection?.let { connection ->

            // Add data channel
            val init = DataChannel.Init().apply {
                ordered = true // Ensure messages arrive in order
                id = 0
                maxRetransmits=5
            }

            // Created before createOffer, so the offer's SDP includes the data channel section.
            dataChannel = connection.createDataChannel("dataChannel", init)
            dataChannel?.registerObserver(dataChannelObserver)

            connection.createOffer(object : SdpObserver {
                override fun onCreateSuccess(p0: SessionDescription?) {
                    Timber.d("createOffer.onCreateSuccess=>${p0}")

                    p0?.let { sessionDescription ->
                        localOffer = sessionDescription.description
                    }

                    // Re-wraps the same SDP as an OFFER, then sends {"type":"offer","sdp":...} to
                    // the controller before setLocalDescription is called, so the offer can go out
                    // while the local description is still being set.
                    val modifiedOffer = SessionDescription(SessionDescription.Type.OFFER, localOffer)
                    val offerDict = JSONObject()
                    offerDict.put("type", "offer")
                    offerDict.put("sdp", modifiedOffer.description)
                    val localOffer = offerDict.toString()
                    Timber.d("createOffer.localOffer=>${localOffer}")
                    // The onSent callback only logs, and its Boolean is not read.
                    controller.onOfferReady(localOffer) {
                        Timber.d("createOffer.onOfferReady=>${localOffer}")
                    }

                    // Setting the local description starts ICE gathering, which drives
                    // onIceCandidate; either failure here reports -1.
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            Timber.d("LocalDescription.onSetSuccess()")
                        }

                        override fun onSetFailure(p0: String?) {
                            Timber.d("LocalDescription.Error setting local description for answer: $p0")
                            controller.onNegotiatingError(-1)
                        }

                        override fun onCreateSuccess(p0: SessionDescription?) {
                            Timber.d("LocalDescription.onCreateSuccess()")
                        }

                        override fun onCreateFailure(p0: String?) {
                            Timber.d("LocalDescription.Error setting local description for answer: $p0")
                            controller.onNegotiatingError(-1)
                        }

                    }, modifiedOffer)

                }

                override fun onSetSuccess() {
                    Timber.d("createOffer.onSetSuccess:");
                }

                // A failed offer creation is only logged, and the controller is not told.
                override fun onCreateFailure(p0: String?) {
                    Timber.d("createOffer.onCreateFailure=>${p0}")
                }

                override fun onSetFailure(p0: String?) {
                    Timber.d("Failed to set remote offer: $p0")
                    controller.onNegotiatingError(-4)
                }

            }, MediaConstraints())
        }
    }

    /**
     * Wraps the command as {"pdj_command": command}; for example, "get_next_image" is sent as
     * {"pdj_command":"get_next_image"}.
     */
    private fun sendCommand(command: String) {
        val messageJSON = JSONObject()
        messageJSON.put("pdj_command", command)
        sendMessage(messageJSON.toString())
    }
    /**
     * Sent as a text frame; the message is dropped with a log if the channel is null or not OPEN.
     */
    private fun sendMessage(message: String) {
        Timber.d("sendMessage()=>${message}");
        dataChannel?.let { channel ->
            if (channel.state() == DataChannel.State.OPEN) {
                val buffer = ByteBuffer.wrap(message.toByteArray())
                channel.send(DataChannel.Buffer(buffer, false))
            } else {
                Timber.d("Data channel is not open")
            }
        }
    }

    /**
     * Public, and a malformed or incomplete message throws JSONException to the caller, which
     * onMessage catches. The keys are tested in order, and the first matching branch wins.
     */
    fun onMessageReceived(message: String) {
        Timber.d("onMessageReceived()=>${message}");
        val messageJSON = JSONObject(message)

        if (messageJSON.has("startOfFile")) {
            fileType = messageJSON.getString("fileType")
            chunk_count = messageJSON.getInt("chunksCount")
        } else if (messageJSON.has("endOfMissingChunks")) {
            val data = mutableListOf<Byte>()
            // Concatenates the chunks in arrival order into one array.
            receivedChunks.forEach { data.addAll(it.asList()) }
            controller.onImageDataReady(data.toByteArray(), fileType)
            receivedChunks.clear()
        } else if (messageJSON.has("endOfFile") && messageJSON.getInt("chunksCount") > 0) {
            // handle missing chunks
            val missingCount = messageJSON.getInt("chunksCount") - receivedChunks.size
            // For example, chunksCount 10 with 7 chunks received sends "get_missing_chunks:3" and
            // keeps the 7 chunks until endOfMissingChunks. With 10 or more received, the image is
            // assembled at once. An endOfFile whose chunksCount is 0 or less skips this branch and
            // falls through to the later checks.
            if (missingCount > 0) {
                sendCommand("get_missing_chunks:" + missingCount)
            } else {
                val data = mutableListOf<Byte>()
                receivedChunks.forEach { data.addAll(it.asList()) }
                controller.onImageDataReady(data.toByteArray(), fileType)
                receivedChunks.clear()
            }

        } else if (messageJSON.has("pdj_command") && messageJSON.getString("pdj_command") == "next_image_ready") {
            // Answers the peer's next_image_ready with a request for the next image.
            sendCommand("get_next_image")
        } else if (messageJSON.has("content")) {
            // Messages with content are only logged.
            Timber.d("onMessageReceived(content)")
        } else {
            Timber.d("onMessageReceived(Unknown)")
        }
    }
}
