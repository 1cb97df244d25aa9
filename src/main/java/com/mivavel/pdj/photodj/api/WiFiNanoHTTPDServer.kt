/*
 * Serves the current photo over HTTP by extending NanoTomCat and answering GET and POST requests.
 * A GET whose path starts with "/photo" asks the delegate for the current image, writes its bytes
 * with the image's MIME type, then tells the delegate the photo was sent. A POST to "/document"
 * only answers "OK".
 */
package com.mivavel.pdj.photodj.api

class WiFiNanoHTTPDServer(private val delegate: WiFiServerInterface, port: Int) : NanoTomCat(port) {

    override fun doGet(req: NanoTomCat.Request?, resp: NanoTomCat.Response?) {
        val uri = req!!.uriService!!
        println("WiFiNanoHTTPDServer=>${uri}")
        // The path test ignores case here, so "/PHOTO" also matches, but the POST test below does
        // not.
        if (uri.startsWith("/photo", true)) {
            try {
                val data = delegate.getCurrentPhoto()
                data.data?.let {
                    val dataToSend = it.toByteArray()
                    // Nothing is written when the photo has no bytes, yet photoSent below still
                    // runs.
                    if (dataToSend.isNotEmpty()) {
                        resp!!.mimeType= data.mimeType
                        resp.write(dataToSend)
                    }
                }
                // Runs whenever getCurrentPhoto does not throw, even if data was null and no bytes
                // went out.
                delegate.photoSent()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun doPost(req: NanoTomCat.Request?, resp: NanoTomCat.Response?) {
        val uri = req!!.uriService!!
        // Case-sensitive prefix test: "/document/x" matches but "/Document" does not.
        if (uri.startsWith("/document")) {
            try {
                resp!!.printLn("OK")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
