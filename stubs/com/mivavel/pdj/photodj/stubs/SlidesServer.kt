// Stand-in for the slides/event server that the app talks to (a server of its own, not part of
// this app): one program on 127.0.0.1 that serves socket.io to the viewer screen and, on the same
// port, the HTTP routes of the phone and the viewer:
//   GET  /api/get_qr_code        new session: Session-Number header, body "data:image/png;base64,"
//                                + the QR image (ZXing) of photodj://<host>:<sid>:v2
//   GET  /api/rtc?sid=           the viewer's stored offer and first candidate (404 until both are in)
//   POST /api/rtc                {sid, answer} or {sid, ice_candidate}: relayed to the viewer as
//                                ON_REMOTE_ANSWER / ON_REMOTE_ICE
//   GET  /api/event?act=end&sid= ends the session: END_SESSION to the viewer
// socket.io from the viewer: AUTH <sid> (answered with ON_AUTH), local_offer, local_candidate.
package com.mivavel.pdj.photodj.stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.util.ReferenceCountUtil
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class SlidesServer(private val host: String = "127.0.0.1", port: Int = 0) {

    class Session {
        @Volatile var viewer: SocketIOClient? = null
        @Volatile var offer: String? = null
        @Volatile var candidate: String? = null
    }

    val sessions = ConcurrentHashMap<String, Session>()
    private val server: SocketIOServer
    /** The port it listens on, once started. */
    val port: Int get() = server.configuration.port
    val url: String get() = "http://$host:$port"

    init {
        val config = Configuration()
        config.hostname = host
        config.port = if (port == 0) java.net.ServerSocket(0).use { it.localPort } else port
        server = SocketIOServer(config)
        server.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSocketioHandlers(pipeline: ChannelPipeline) {
                super.addSocketioHandlers(pipeline)
                pipeline.addBefore(PACKET_HANDLER, "api", ApiHandler())
            }
        })
        server.addEventListener("AUTH", String::class.java) { client, sid, _ ->
            sessions[sid]?.let { session ->
                session.viewer = client
                client.set("sid", sid)
                client.sendEvent("ON_AUTH")
            }
        }
        server.addEventListener("local_offer", String::class.java) { client, offer, _ ->
            sessionOf(client)?.offer = offer
        }
        server.addEventListener("local_candidate", String::class.java) { client, candidate, _ ->
            sessionOf(client)?.let { if (it.candidate == null) it.candidate = candidate }
        }
    }

    private fun sessionOf(client: SocketIOClient): Session? = client.get<String>("sid")?.let { sessions[it] }

    fun start() = apply { server.start() }

    fun stop() = server.stop()

    private fun qrPng(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Answers a request to /api/...: status, body and extra headers. */
    fun api(method: String, uri: String, body: String): Triple<Int, String, Map<String, String>> {
        val query = QueryStringDecoder(uri)
        val sid = query.parameters()["sid"]?.firstOrNull()
        return when {
            method == "GET" && query.path() == "/api/get_qr_code" -> {
                val newSid = UUID.randomUUID().toString().substring(0, 8)
                sessions[newSid] = Session()
                val png = Base64.getEncoder().encodeToString(qrPng("photodj://$host:$newSid:v2"))
                Triple(200, "data:image/png;base64,$png", mapOf("Session-Number" to newSid))
            }
            method == "GET" && query.path() == "/api/rtc" -> {
                val session = sessions[sid]
                val offer = session?.offer
                val candidate = session?.candidate
                if (offer == null || candidate == null) Triple(404, """{"error":"no offer"}""", emptyMap())
                else Triple(200, JSONObject().put("offer", offer).put("candidate", candidate).toString(), emptyMap())
            }
            method == "POST" && query.path() == "/api/rtc" -> {
                val json = JSONObject(body)
                val viewer = sessions[json.optString("sid")]?.viewer
                when {
                    viewer == null -> Triple(404, """{"error":"unknown session"}""", emptyMap())
                    json.has("answer") -> { viewer.sendEvent("ON_REMOTE_ANSWER", json.getString("answer")); ok() }
                    json.has("ice_candidate") -> { viewer.sendEvent("ON_REMOTE_ICE", json.getString("ice_candidate")); ok() }
                    else -> Triple(400, """{"error":"nothing to relay"}""", emptyMap())
                }
            }
            method == "GET" && query.path() == "/api/event" && query.parameters()["act"]?.firstOrNull() == "end" -> {
                val session = sessions.remove(sid) ?: return Triple(404, """{"error":"unknown session"}""", emptyMap())
                session.viewer?.sendEvent("END_SESSION")
                ok()
            }
            else -> Triple(404, """{"error":"not found"}""", emptyMap())
        }
    }

    private fun ok() = Triple(200, """{"ok":true}""", emptyMap<String, String>())

    private inner class ApiHandler : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (msg !is FullHttpRequest || !msg.uri().startsWith("/api/")) {
                ctx.fireChannelRead(msg)
                return
            }
            try {
                val (status, body, headers) = try {
                    api(msg.method().name(), msg.uri(), msg.content().toString(Charsets.UTF_8))
                } catch (e: Exception) {
                    Triple(400, JSONObject().put("error", e.toString()).toString(), emptyMap())
                }
                val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                    Unpooled.copiedBuffer(body, Charsets.UTF_8))
                response.headers().set("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
                response.headers().set("Content-Length", response.content().readableBytes())
                response.headers().set("Connection", "close")
                headers.forEach { (k, v) -> response.headers().set(k, v) }
                ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
            } finally {
                ReferenceCountUtil.release(msg)
            }
        }
    }

    companion object {
        /** Runs the server until the process ends: args [port]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SlidesServer(port = args.firstOrNull()?.toInt() ?: 9092).start()
            println("slides server on ${server.url}")
            Thread.currentThread().join()
        }
    }
}
