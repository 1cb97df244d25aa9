/*
 * Runs the viewer's SeeFragment inside a MainActivity and the phone's SelectedPhotosActivity side
 * by side, both using the same SlidesServer for signalling. The viewer creates its session and
 * posts its offer and candidate first. The phone is then given that session id with version v2,
 * and photos travel over a WebRTC data channel. Which photo the viewer shows is read off the
 * bitmap width, since the two test photos are 700 and 90 pixels wide. Private fields are read by
 * reflection to reach both data channels.
 */
package com.mivavel.pdj.photodj

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.activities.SelectedPhotosActivity
import com.mivavel.pdj.photodj.stubs.SlidesServer
import com.mivavel.pdj.photodj.ui.view.SeeFragment
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.PickModel
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.DataChannel
import java.io.File
import java.nio.ByteBuffer
import java.util.Random

/** The viewer screen and the phone's v2 presentation through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WebRtcTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * This is started on construction, so each test instance has its own server, which tearDown
     * stops.
     */
    private val server = SlidesServer().start()

    @After
    fun tearDown() {
        PickPhotoHelper.stop()
        server.stop()
    }

    /** A noisy photo: its JPEG at quality 100 is well over 256 KiB. */
    private fun noisyPhoto(name: String, size: Int): String {
        // Seeding with size makes each photo identical on every run.
        val random = Random(size.toLong())
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Random colours compress poorly, and or-ing in 0xFF shl 24 makes every pixel fully
        // opaque.
        bitmap.setPixels(IntArray(size * size) { random.nextInt() or (0xFF shl 24) }, 0, size, 0, 0, size, size)
        return File(folder.root, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } }.path
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * This is zero unless the view is visible and holds a bitmap; otherwise it is the bitmap's
     * width, 700 or 90 here.
     */
    private fun ImageView.shownWidth() = ((drawable as? BitmapDrawable)?.bitmap?.width ?: 0).takeIf { visibility == View.VISIBLE } ?: 0

    @Test
    fun viewerShowsThePhonesPhotosOverADataChannel() {
        GlobalData.eventHost = server.url
        // Both hosts point at the one server, so the viewer and the phone meet on the same
        // session.
        GlobalData.slidesHost = server.url
        grantPhotoPermissions()
        val hostController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = hostController.get()
        val viewer = SeeFragment()
        host.supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, viewer).commitNow()
        waitFor("the QR code") { viewer.qrCodeImageView.drawable != null && viewer.rememberSessionId.isNotEmpty() }
        val sid = viewer.rememberSessionId
        // The phone can only answer once the viewer's offer and candidate are on the server.
        waitFor("the viewer's offer") { server.sessions[sid]?.offer != null && server.sessions[sid]?.candidate != null }

        val big = noisyPhoto("big.jpg", 700)
        val small = noisyPhoto("small.jpg", 90)
        // Over 256 KiB means the first photo takes more than two 128 KiB chunks.
        assertTrue(File(big).length() > 256 * 1024)
        GlobalData.sessionId = sid
        GlobalData.versionCode = "v2"
        GlobalData.model = PickModel()
        GlobalData.selectedAlbum = null
        PickPhotoHelper.selectImages.addAll(listOf(big, small))
        val phone = Robolectric.buildActivity(SelectedPhotosActivity::class.java).setup().get()

        // The viewer has two image views, so each check accepts the photo in either one.
        val views = listOf(viewer.requireView().findViewById<ImageView>(R.id.slideImageView), viewer.requireView().findViewById(R.id.slideImageView2))
        waitFor("the first photo on the viewer") { views.any { it.shownWidth() == 700 } }
        assertEquals(View.GONE, viewer.requireView().findViewById<View>(R.id.qr_container).visibility)
        assertTrue(phone.rtcServer!!.connected())

        phone.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        waitFor("the second photo on the viewer") { views.any { it.shownWidth() == 90 } }

        // a text that is not a message, or lacks a field, is passed over on both sides
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread. A crash on a channel callback thread would not
        // otherwise fail the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Each side's channel sends to the other end. Both the phone's server and the viewer's
        // client therefore receive a plain word and a message missing its other fields.
        for (channel in listOf(phone.rtcServer!!.field("dataChannel"), viewer.field("rtcClient")!!.field("dataChannel")))
            for (text in listOf("hello", "{\"startOfFile\": true}"))
                (channel as DataChannel).send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray()), false))
        phone.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        // Showing the first photo again shows that the channel still works after the bad texts.
        waitFor("the first photo again") { views.any { it.shownWidth() == 700 } }
        // The previous handler is restored before the assertion, so a failing assertion does not
        // leave the collector installed.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)

        phone.findViewById<Button>(R.id.closeButton).performClick()
        // After Close, the viewer is expected to start a new session and show its QR code again.
        waitFor("a new session on the viewer") { viewer.rememberSessionId.let { it.isNotEmpty() && it != sid } }
        assertTrue(phone.isFinishing)
        assertNotEquals(sid, viewer.rememberSessionId)
        assertEquals(View.VISIBLE, viewer.requireView().findViewById<View>(R.id.qr_container).visibility)

        // leaving the screen ends the session, and coming back starts a new one
        val beforePause = viewer.rememberSessionId
        hostController.pause()
        // Pausing the host is expected to drop the viewer's rtcClient, which ends the session.
        waitFor("the session to end") { viewer.field("rtcClient") == null }
        hostController.resume()
        waitFor("a new session after the pause") { viewer.rememberSessionId.let { it.isNotEmpty() && it != beforePause } }
        host.supportFragmentManager.beginTransaction().remove(viewer).commitNow()
    }
}
