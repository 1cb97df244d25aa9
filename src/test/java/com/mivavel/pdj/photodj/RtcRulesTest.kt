/*
 * Checks the WebRTC photo transfer at the level of RTCClient and RTCServer, and checks that a v2
 * presentation without a viewer offer serves its photo over HTTP. In the first test the two ends
 * are wired to each other in memory. The client's offer and candidate go into the server's
 * constructor, and the server's candidates and answer go straight back to the client, so no
 * signalling server takes part. Photos reach the test through onImageDataReady into a blocking
 * queue, which is polled with a 10 s limit.
 */
package com.mivavel.pdj.photodj

import com.mivavel.pdj.photodj.activities.SelectedPhotosActivity
import com.mivavel.pdj.photodj.api.ImageMetaData
import com.mivavel.pdj.photodj.api.RTCClient
import com.mivavel.pdj.photodj.api.RTCClientProtocol
import com.mivavel.pdj.photodj.api.RTCServer
import com.mivavel.pdj.photodj.api.RTCServerProtocol
import com.mivavel.pdj.photodj.stubs.SlidesServer
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.PickModel
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RtcRulesTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun aPhotoGoesInChunksAndMissingChunksAreSentAgain() {
        val context = RuntimeEnvironment.getApplication()
        // 300 KiB is two full 128 KiB chunks plus a 44 KiB tail. The bytes change with position,
        // so a misplaced chunk fails the array comparison.
        val photo = ByteArray(300 * 1024) { (it * 31).toByte() }
        val images = LinkedBlockingQueue<ByteArray>()
        var offer = ""
        var candidate = ""
        var progress = 0
        val client = RTCClient(context, object : RTCClientProtocol {
            override fun onICECandidateReady(c: String) { candidate = c }
            override fun onOfferReady(o: String, onSent: (Boolean) -> Unit) { offer = o }
            override fun onImageDataReady(bytes: ByteArray, fileType: String) { images.put(bytes) }
            override fun onConnected() {}
            override fun onDisconnected() {}
            override fun showProgress() {}
            override fun onNegotiatingError(error: Int) {}
        })
        client.startClient()
        waitFor("the offer and candidate") { offer.isNotEmpty() && candidate.isNotEmpty() }
        val connected = LinkedBlockingQueue<Boolean>()
        val server = RTCServer(context, offer, candidate, object : RTCServerProtocol {
            override fun onICECandidateReady(candidate: String) = client.addRemoteIceCandidate(candidate)
            override fun onAnswerReady(answer: String, onSent: (Boolean) -> Unit) {
                client.setRemoteAnswer(answer)
                // The answer is reported as sent at once, since it was handed to the client
                // directly.
                onSent(true)
            }
            override fun onConnected() { connected.put(true) }
            override fun onImageSent() {}
            override fun getCurrentPhoto() = ImageMetaData(ByteArrayOutputStream().apply { write(photo) }, "image/jpg")
            override fun onNegotiatingError(error: Int) {}
            override fun onDisconnected() {}
            override fun showProgress() { progress++ }
        })
        server.startServer()
        assertTrue(connected.poll(10, TimeUnit.SECONDS)!!)

        // Asks the server to send the current photo, which getCurrentPhoto supplies as the 300 KiB
        // array.
        server.sendCommand("next_image_ready")
        assertArrayEquals(photo, images.poll(10, TimeUnit.SECONDS))

        // the viewer counted one chunk short: the last one comes again (once it is done with the photo)
        Thread.sleep(300)
        client.onMessageReceived("""{"endOfFile": true, "fileType": "image/jpg", "chunksCount": "1"}""")
        // The tail starts at 2 * 128 * 1024 = 262144 and ends at 307200, so 45056 bytes are
        // expected: the third chunk.
        assertArrayEquals(photo.copyOfRange(2 * 128 * 1024, photo.size), images.poll(10, TimeUnit.SECONDS))
        // showProgress has been called once in all, across the first transfer and the re-send.
        assertEquals(1, progress)
        // the store is spent: a second request sends nothing
        client.onMessageReceived("""{"endOfFile": true, "fileType": "image/jpg", "chunksCount": "2"}""")
        // An empty array still arrives; a null from poll would throw at the !! instead.
        assertEquals(0, images.poll(10, TimeUnit.SECONDS)!!.size)
        server.stopServer()
        client.stopClient()
    }

    @Test
    fun withoutAnOfferTheV2PresentationFallsBackToHttp() {
        val events = SlidesServer().start()
        GlobalData.eventHost = events.url
        // A new Session, with nothing posted to it by a viewer.
        events.sessions["s9"] = SlidesServer.Session()
        GlobalData.sessionId = "s9"
        GlobalData.versionCode = "v2"
        GlobalData.model = PickModel()
        GlobalData.selectedAlbum = null
        FakeMediaProvider.install()
        PickPhotoHelper.selectImages.addAll(FakeMediaProvider.addPhotos(folder.root, "A", 1))
        val controller = Robolectric.buildActivity(SelectedPhotosActivity::class.java).setup()
        val http = OkHttpClient()
        waitFor("the photo over HTTP") {
            // runCatching counts a refused connection, before the presentation listens, as not
            // yet.
            runCatching { http.newCall(Request.Builder().url("http://127.0.0.1:8080/photo").build()).execute().use { it.body!!.bytes().isNotEmpty() } }.getOrDefault(false)
        }
        // No RTC server was created for this presentation.
        assertNull(controller.get().rtcServer)
        controller.pause().stop().destroy()
        PickPhotoHelper.stop()
        events.stop()
    }
}
