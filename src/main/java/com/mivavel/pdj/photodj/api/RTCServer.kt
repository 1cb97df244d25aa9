/*
 * Answers a single WebRTC offer and then serves photos to the remote peer over a data channel.
 * startServer builds the peer connection and then sets the remote offer. That success runs
 * createAnswer, which sets the local description and hands the answer JSON to the controller. Only
 * after the controller reports it sent are the one remote candidate added and the first local
 * candidate passed on, with localIceCandidates also locking answerDelivered so exactly one path
 * sends it. Photos go out as 128 KiB binary chunks between JSON text start and end messages, and
 * store keeps them for a later resend request.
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

/**
 * remoteOffer must be JSON with an "sdp" field; remoteCandidate must be JSON with "candidate",
 * "sdpMid" and "sdpMLineIndex". Failures reach the controller as negative codes through
 * onNegotiatingError.
 */
class RTCServer(private val context: Context, private val remoteOffer: String, private val remoteCandidate: String, val controller: RTCServerProtocol) {
    private var peerConnection: PeerConnection? = null
    private var dataChannel: DataChannel? = null

    /**
     * Lazy, so the global WebRTC initialization runs on first use, in setupPeerConnection, and
     * always before the factory is built.
     */
    private val peerConnectionFactory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions()
        )
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /**
     * Serialized JSON of each gathered local candidate; the list also serves as the lock for
     * answerDelivered.
     */
    var localIceCandidates = mutableListOf<String>()
    /** Set once the answer is delivered; the first local candidate is sent when both are there. */
    private var answerDelivered = false
    private var connectionState: String = "Unknown"

    /**
     * Closes the channel only when it is open, then closes and drops the peer connection, so later
     * calls through peerConnection become no-ops.
     */
    fun stopServer(){
        Timber.d("stop RTCServer")
        if (dataChannel?.state() == DataChannel.State.OPEN){
            dataChannel?.close()
        }
        peerConnection?.close()
        peerConnection = null
    }

    /**
     * Order matters: with no peer connection yet, setting the remote offer would do nothing and no
     * answer or error would follow.
     */
    fun startServer(){
        setupPeerConnection()
        setRemoteOfferAndCreateAnswer()
    }

    fun connected() : Boolean{
        return dataChannel?.state() == DataChannel.State.OPEN
    }

    private fun setRemoteOfferAndCreateAnswer() {
        try {
            // Reset under the lock so a restart begins with no candidates and the first-candidate
            // rule starts over.
            synchronized(localIceCandidates) {
                localIceCandidates.clear()
                answerDelivered = false
            }
            // A missing or non-string "sdp" also throws JSONException and ends with code -5.
            val offerJson = JSONObject(remoteOffer)
            val sdp = offerJson.getString("sdp")
            val remoteSdp = SessionDescription(SessionDescription.Type.OFFER, sdp)
            peerConnection?.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    // The answer can only be created once the offer is set as remote description.
                    createAnswer()
                }

                override fun onCreateSuccess(p0: SessionDescription?) {

                }

                override fun onCreateFailure(p0: String?) {

                }
                override fun onSetFailure(error: String) {
                    Timber.d("Failed to set remote offer: $error")
                    controller.onNegotiatingError(-4)
                }
            }, remoteSdp)
        } catch (e: JSONException) {
            Timber.d("Failed to parse remote offer JSON: ${e.message}")
            controller.onNegotiatingError(-5)
        }
    }

    /**
     * Chains three async steps: create the answer, set it as local description, then hand
     * {"type":"answer","sdp":...} to the controller. Failures map to -2 (create), -3 (set failure
     * on the create observer), -1 (set local) and -23 (answer not delivered).
     */
    fun createAnswer() {
        peerConnection?.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                peerConnection?.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() {
                        Timber.d( "onSetSuccess()")
                        val answerJson = JSONObject()
                        answerJson.put("type", "answer")
                        answerJson.put("sdp", sessionDescription.description)
                        controller.onAnswerReady(answerJson.toString()) {
                            Timber.d( "onAnswerReady($it)")
                            // The remote candidate is added only after the answer was delivered,
                            // when the remote description is already in place.
                            if(it){
                                addRemoteIceCandidate()
                                // Only the first gathered local candidate is sent: now, or by
                                // onIceCandidate if none has been gathered yet.
                                synchronized(localIceCandidates) {
                                    answerDelivered = true
                                    localIceCandidates.firstOrNull()
                                }?.let { controller.onICECandidateReady(it) }
                            } else {
                                Timber.d( "Error sending answer 23")
                                controller.onNegotiatingError(-23)
                            }
                        }
                    }

                    override fun onCreateSuccess(p0: SessionDescription?) {

                    }

                    override fun onCreateFailure(p0: String?) {

                    }
                    override fun onSetFailure(error: String) {
                        Timber.d( "Error setting local description for answer: $error")
                        controller.onNegotiatingError(-1)
                    }
                }, sessionDescription)
            }

            override fun onSetSuccess() {

            }
            override fun onCreateFailure(error: String) {
                Timber.d( "Error creating answer: $error")
                controller.onNegotiatingError(-2)
            }

            override fun onSetFailure(error: String) {
                Timber.d("Error creating answer: unknown")
                controller.onNegotiatingError(-3)
            }
        }, MediaConstraints())
    }

    /**
     * Any exception, including a missing key or a non-integer sdpMLineIndex, is reported as -6;
     * the candidate is added only when peerConnection exists.
     */
    internal fun addRemoteIceCandidate() {
        try {
            val iceJson = JSONObject(remoteCandidate)
            val candidate = iceJson.getString("candidate")
            val sdpMid = iceJson.getString("sdpMid")
            val sdpMLineIndex = iceJson.getInt("sdpMLineIndex")

            val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)
            peerConnection?.addIceCandidate(iceCandidate)
            Timber.d("Remote ICE candidate added successfully.")
        } catch (e: Exception) {
            Timber.d("Invalid remote ICE Candidate JSON")
            controller.onNegotiatingError(-6)
        }
    }

    private val connectionObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(p0: PeerConnection.SignalingState?) {
            Timber.d("onSignalingChange()=>${p0}")
        }

        // Only DISCONNECTED notifies the controller here; FAILED is just recorded. The data
        // channel observer also calls onDisconnected when the channel closes, so the controller
        // can hear it twice.
        override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {
            when (p0) {
                PeerConnection.IceConnectionState.CONNECTED -> connectionState = "Connected"
                PeerConnection.IceConnectionState.DISCONNECTED -> {
                    connectionState = "Disconnected"
                    controller.onDisconnected()
                }
                PeerConnection.IceConnectionState.FAILED -> connectionState = "Failed"
                null -> null
                else -> {}
            }
        }

        override fun onIceConnectionReceivingChange(p0: Boolean) {
            Timber.d("onIceConnectionReceivingChange($p0)=>")
        }

        override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {
            Timber.d("onIceGatheringChange($p0)=>")
        }

        // Each candidate is stored, but it is sent from here only if the answer is already
        // delivered and it is the first one. Example: candidates A and B arrive before delivery,
        // so createAnswer sends A and B is never sent; if delivery comes first with the list
        // empty, A is sent here and B, making size 2, is not.
        override fun onIceCandidate(p0: IceCandidate?) {
            Timber.d("onIceCandidate()=>")
            p0?.let {
                try {
                    val iceJson = JSONObject()
                    iceJson.put("candidate", it.sdp)
                    iceJson.put("sdpMid", it.sdpMid)
                    iceJson.put("sdpMLineIndex", it.sdpMLineIndex)
                    val iceString = iceJson.toString()
                    val first = synchronized(localIceCandidates) {
                        localIceCandidates.add(iceString)
                        answerDelivered && localIceCandidates.size == 1
                    }
                    if (first) controller.onICECandidateReady(iceString)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {
            Timber.d("onIceCandidatesRemoved($p0)=>")
        }

        override fun onAddStream(p0: MediaStream?) {
            Timber.d("onAddStream($p0)=>")
        }

        override fun onRemoveStream(p0: MediaStream?) {
            Timber.d("onRemoveStream($p0)=>")
        }

        // The channel opened by the remote peer replaces the one created in setupDataChannel, and
        // only this channel gets dataChannelObserver, so connect and close events come from it.
        override fun onDataChannel(p0: DataChannel?) {
            Timber.d("onDataChannel()=>")
            this@RTCServer.dataChannel = p0
            this@RTCServer.dataChannel?.registerObserver(dataChannelObserver)
        }

        override fun onRenegotiationNeeded() {
            Timber.d("onRenegotiationNeeded()=>")
        }

        override fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?) {
            Timber.d("onAddTrack()=>")
        }
    }

    private val dataChannelObserver = object : DataChannel.Observer {
        override fun onBufferedAmountChange(p0: Long) {

        }

        override fun onStateChange() {
            Timber.d("onStateChange()=>${dataChannel?.state()}")
            if(dataChannel?.state() == DataChannel.State.CLOSED){
                controller.onDisconnected()
            } else if (dataChannel?.state() == DataChannel.State.OPEN){
                controller.onConnected()
            }
        }

        // Only text messages are handled; binary ones are ignored. A JSONException from
        // onMessageReceived is logged and the message is dropped.
        override fun onMessage(p0: DataChannel.Buffer?) {
            if (p0 != null && !p0.binary) {
                val data = p0.data
                val byteArray = ByteArray(data.remaining())
                data.get(byteArray)
                val message = String(byteArray)
                try { onMessageReceived(message) } catch (e: JSONException) {
                    Timber.d("onMessage(skipped)=>${e.message}")
                }
            }
        }
    }

    private fun setupPeerConnection() {
        // No ICE servers are configured, so gathered candidates come only from local interfaces.
        val rtcConfig = PeerConnection.RTCConfiguration(listOf())
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, connectionObserver)
        setupDataChannel()
    }

    private fun setupDataChannel() {
        // Ordered delivery with at most five retransmissions per message, so a message can still
        // be lost.
        val dataChannelConfig = DataChannel.Init().apply {
            ordered = true  // Ensures packets are received in order
            maxRetransmits = 5
            id = 0
        }
        // This reference is replaced once onDataChannel fires.
        dataChannel = peerConnection?.createDataChannel("dataChannel", dataChannelConfig)
    }

    /**
     * Wraps the command as {"pdj_command": command}; sendMessage logs and drops it when the
     * channel is missing or not open.
     */
    fun sendCommand(command: String){
        val jsonMessage = JSONObject()
        jsonMessage.put("pdj_command", command)
        sendMessage(jsonMessage.toString())
    }

    private fun sendMessage(message: String) {
        Timber.d("sendMessage()=>${message}")
        dataChannel?.let { channel ->
            if (channel.state() == DataChannel.State.OPEN){
                val messageBuffer = ByteBuffer.wrap(message.toByteArray())
                channel.send(DataChannel.Buffer(messageBuffer,false))
            } else {
                Timber.d("Data channel is not open")
            }
        }
    }

    /**
     * store holds the chunks of the last image sent, in order, for reSendChunkedData; chunkCount
     * counts chunks actually handed to send.
     */
    private var chunkCount = 0
    private var store = ArrayList<ByteArray>()
    fun onMessageReceived(message: String) {
        Timber.d("onMessageReceived()=>${message}")
        // Non-JSON text, or a message without an expected field, throws JSONException here;
        // onMessage skips such a message.
        val jsonObject = JSONObject(message)
        // A photo with null or empty data sends nothing, so the peer gets no start message.
        if (jsonObject.has("pdj_command") && jsonObject.getString("pdj_command")  == "get_next_image"){
            val photo = controller.getCurrentPhoto()
            photo.data?.toByteArray()?.let { byteArray ->
                if (byteArray.isNotEmpty()) {
                    sendChunkedData(byteArray, photo.mimeType)
                }
            }
        } else if (jsonObject.has("pdj_command") && jsonObject.getString("pdj_command").startsWith("get_missing_chunks")){
            val command = jsonObject.getString("pdj_command")
            val amountStr = command.split(":").last()
            Timber.d("onMessageReceived(amountStr)=>${amountStr}")
            controller.showProgress()
            reSendChunkedData(amountStr.toInt())
        } else if (jsonObject.has("content")) {
            Timber.d("onMessageReceived(content)")
        } else {
            Timber.d("onMessageReceived(Unknown)")
        }
    }

    /**
     * Kept so the resend end message can repeat the type of the last image.
     */
    private var fileType = "image/jpg"
    /**
     * Clears the previous image state first, even when the channel is missing. The start message
     * carries the computed chunk count as a string, and the end message the number actually sent.
     * Example: 300000 bytes gives (300000 + 131071) / 131072 = 3 chunks of 131072, 131072 and
     * 37856 bytes.
     */
    private fun sendChunkedData(data: ByteArray, fileType: String) {
        store.clear()
        chunkCount = 0
        this.fileType = fileType
        val chunkSize = 128 * 1024
        val chunkCountByUnit = (data.size + chunkSize - 1) / chunkSize
        val channel = dataChannel ?: return
        if (channel.state() == DataChannel.State.OPEN) {
            val startMessage = "{\"startOfFile\": true, \"fileType\": \"${fileType}\", \"chunksCount\": \"${chunkCountByUnit}\"}"
            val startMessageBuffer = ByteBuffer.wrap(startMessage.toByteArray())
            channel.send(DataChannel.Buffer(startMessageBuffer, false))
        }

        // Each chunk is stored before the state check, so if the channel closes mid-loop store
        // holds one chunk more than was sent, and no end message or onImageSent follows.
        for (i in data.indices step chunkSize) {
            val chunk = data.copyOfRange(i, (i + chunkSize).coerceAtMost(data.size))
            store.add(chunk)
            if (channel.state() != DataChannel.State.OPEN) {
                Timber.d("Data channel is not open")
                return
            }
            val chunkBuffer = ByteBuffer.wrap(chunk)
            channel.send(DataChannel.Buffer(chunkBuffer, true)) // Send binary chunk
            chunkCount += 1
        }
        println("chunkCount=>$chunkCount")
        if (channel.state() == DataChannel.State.OPEN) {
            val endMessage = "{\"endOfFile\": true, \"fileType\": \"${fileType}\", \"chunksCount\": \"$chunkCount\"}"
            val endMessageBuffer = ByteBuffer.wrap(endMessage.toByteArray())
            channel.send(DataChannel.Buffer(endMessageBuffer, false))
            controller.onImageSent()
        }
    }

    /**
     * Resends the last amount stored chunks, not chosen indices: with 5 stored and amount 2,
     * chunks 4 and 5 go out and the end message reports 5. The store is cleared afterward, so a
     * second request resends nothing, and onImageSent fires even when the channel is not open.
     */
    private fun reSendChunkedData(amount: Int) {
        val channel = dataChannel ?: return
        Timber.d("reSendChunkedData()=>${store.size}")
        if (channel.state() == DataChannel.State.OPEN) {
            store.takeLast(amount).forEach { chunk ->
                val chunkBuffer = ByteBuffer.wrap(chunk)
                channel.send(DataChannel.Buffer(chunkBuffer, true)) // Send binary chunk
            }
            val endMessage = "{\"endOfMissingChunks\": true, \"fileType\": \"${fileType}\", \"chunksCount\": \"${store.size}\"}"
            val endMessageBuffer = ByteBuffer.wrap(endMessage.toByteArray())
            channel.send(DataChannel.Buffer(endMessageBuffer, false))
        }
        store.clear()
        controller.onImageSent()
    }
}
