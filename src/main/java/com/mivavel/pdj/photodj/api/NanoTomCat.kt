package com.mivavel.pdj.photodj.api

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * A small HTTP server on port, in the style of a servlet: subclasses answer GET and POST requests
 * in doGet and doPost by writing to the response. A request that writes nothing gets an empty 200.
 */
open class NanoTomCat(port: Int) : NanoHTTPD(port) {

    class Request(val uriService: String?)

    class Response {
        var mimeType: String = "text/plain"
        internal val body = ByteArrayOutputStream()

        fun write(data: ByteArray) = body.write(data)

        fun printLn(text: String) = write("$text\n".toByteArray())
    }

    open fun doGet(req: Request?, resp: Response?) {}

    open fun doPost(req: Request?, resp: Response?) {}

    override fun serve(session: IHTTPSession): NanoHTTPD.Response {
        val req = Request(session.uri)
        val resp = Response()
        when (session.method) {
            Method.GET -> doGet(req, resp)
            Method.POST -> {
                // reads the request body, so the connection stays usable
                session.parseBody(HashMap())
                doPost(req, resp)
            }
            else -> return newFixedLengthResponse(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "")
        }
        val bytes = resp.body.toByteArray()
        return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, resp.mimeType, ByteArrayInputStream(bytes), bytes.size.toLong())
    }
}
