/*
 * Drives the phone's presentation flow under Robolectric: picking or choosing photos, scanning a
 * code, then the presentation screen serving photos over HTTP and ending its session. Scans are
 * scripted by queueing strings in GmsBarcodeScanning.queue or QREader.queue before the scan is
 * triggered. Session starts and ends are checked through server.sessions, because setUp points
 * GlobalData.eventHost at this test's SlidesServer. GlobalData is static state that outlives a
 * test, so setUp resets the album, version code and scan queue an earlier test may leave set.
 */
package com.mivavel.pdj.photodj

import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.activities.QRScannerActivity
import com.mivavel.pdj.photodj.activities.SelectedPhotosActivity
import com.mivavel.pdj.photodj.stubs.SlidesServer
import com.mivavel.pdj.photodj.ui.NewPresentationDialogFragment
import com.mivavel.pdj.photodj.ui.albums.Album
import com.mivavel.pdj.photodj.ui.albums.Slide
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.PickModel
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import github.nisrulz.qreader.QREader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresentTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * This is started on construction, so each test method's instance gets its own running server,
     * which tearDown stops.
     */
    private val server = SlidesServer().start()
    private val http = OkHttpClient()
    private lateinit var photos: List<String>

    @Before
    fun setUp() {
        // install clears the media rows before registering the provider, so photos from an earlier
        // test never reach the grid.
        FakeMediaProvider.install()
        photos = FakeMediaProvider.addPhotos(folder.root, "Trips", 3)
        GlobalData.eventHost = server.url
        GlobalData.selectedAlbum = null
        // The first test asserts that this stays empty after a code with no fourth field.
        GlobalData.versionCode = ""
        // Otherwise codes left over from an earlier test would be read by the next scan.
        GmsBarcodeScanning.queue.clear()
    }

    @After
    fun tearDown() {
        PickPhotoHelper.stop()
        server.stop()
    }

    /**
     * Reads the photo served on the loopback at port 8080 under /PHOTO. use closes the response,
     * and a failed connection throws rather than giving empty bytes.
     */
    private fun photo(): ByteArray = http.newCall(Request.Builder().url("http://127.0.0.1:8080/PHOTO").build()).execute().use { it.body!!.bytes() }

    @Test
    fun scanningOpensThePresentationOnlyForAPhotoDjCode() {
        grantPhotoPermissions()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the three photos from setUp and lays out the grid, so that tapPhoto can find
        // the first cell.
        main.showPhotos(3)
        GlobalData.address = "127.0.0.1"
        main.tapPhoto(0)
        main.done().performClick()
        waitFor("the new album dialog") { main.supportFragmentManager.findFragmentByTag("NewPresentationDialog")?.view != null }
        // Three scans in order: a link that is not a photodj code, a photodj code with only two
        // colon-separated fields, and one whose third field is s1. The empty queue asserted below
        // shows the first two were read and passed over before s1 was taken.
        GmsBarcodeScanning.queue.addAll(listOf("https://example.com/?session=1", "photodj://127.0.0.1", "photodj://127.0.0.1:s1"))
        (main.supportFragmentManager.findFragmentByTag("NewPresentationDialog") as NewPresentationDialogFragment)
            .requireView().findViewById<Button>(R.id.presentButton).performClick()
        waitFor("the presentation") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SelectedPhotosActivity::class.java.name, started.intent.component!!.className)
        assertEquals(PickConfig.PREVIEW_PHOTO_DATA, started.requestCode)
        assertEquals("s1", GlobalData.sessionId)
        // The accepted code has no fourth colon-separated field, and the version code is expected
        // to stay as setUp left it.
        assertEquals("", GlobalData.versionCode)
        assertTrue(GmsBarcodeScanning.queue.isEmpty())

        // from the Albums tab, with an album selected; a cancelled scan opens nothing
        saveAlbumFile(Album(name = "Trip", slides = mutableListOf(Slide(photos[1]))), 1000)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_albums
        waitFor("the albums tab") { main.supportFragmentManager.findFragmentByTag("Albums")?.view != null }
        val albums = main.supportFragmentManager.findFragmentByTag("Albums")!!.requireView()
        val list = albums.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        waitFor("the album") { list.adapter!!.itemCount == 1 }
        // A RecyclerView binds no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition gives null and the !! throws.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        albums.findViewById<Button>(R.id.buttonPresent).performClick()
        // One looper pass runs what the tap posted. The scan queue is empty here, which the test
        // treats as a cancelled scan.
        waitFor { true }
        // This is null because the first presentation's intent was consumed above and nothing has
        // started since.
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        GmsBarcodeScanning.queue.add("photodj://127.0.0.1:s2:v2")
        albums.findViewById<Button>(R.id.buttonPresent).performClick()
        waitFor("the presentation") { shadowOf(main).peekNextStartedActivityForResult() != null }
        // The third and fourth fields of the code are expected as session and version, and the
        // album picked in the list goes along as the selected album.
        assertEquals(listOf("s2", "v2", "Trip"), listOf(GlobalData.sessionId, GlobalData.versionCode, GlobalData.selectedAlbum!!.name))
    }

    @Test
    fun presentsOverHttpAndEndsTheSessionOnce() {
        // The session exists up front, so ending it shows up as its removal from server.sessions.
        server.sessions["s1"] = SlidesServer.Session()
        GlobalData.sessionId = "s1"
        GlobalData.model = PickModel()
        PickPhotoHelper.selectImages.addAll(photos.take(2))
        val controller = Robolectric.buildActivity(SelectedPhotosActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("1/2", activity.findViewById<TextView>(R.id.titleText).text.toString())
        var first = ByteArray(0)
        // Retries until the presentation serves a non-empty body, keeping the last body read in
        // first.
        waitFor("the first photo") { photo().also { first = it }.isNotEmpty() }
        // FF D8 is the JPEG start-of-image marker, so the body is a JPEG file.
        assertEquals(0xFF.toByte(), first[0])
        assertEquals(0xD8.toByte(), first[1])
        assertEquals("OK\n", http.newCall(Request.Builder().url("http://127.0.0.1:8080/document").post("x".toRequestBody()).build()).execute().body!!.string())

        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        assertEquals("2/2", activity.findViewById<TextView>(R.id.titleText).text.toString())
        // The served bytes must change to the second page's photo. They differ because addPhotos
        // gives each file its own width and colour.
        waitFor("the second photo") { !photo().contentEquals(first) && photo().isNotEmpty() }
        // a late load of the first page leaves the second page's photo served
        val second = photo()
        // Page 0 is prepared after the pager has moved on. The 25 rounds of a looper pass plus 40
        // ms give any background load about a second to land before the check.
        activity.preparePhoto(0)
        repeat(25) { waitFor { true }; Thread.sleep(40) }
        assertTrue(photo().contentEquals(second))

        activity.findViewById<Button>(R.id.closeButton).performClick()
        waitFor("the end of the session") { activity.isFinishing }
        assertFalse(server.sessions.containsKey("s1"))
        assertEquals(PickConfig.PREVIEW_PHOTO_DATA, shadowOf(activity).resultCode)
        // The session is put back so that a second end sent during destroy would remove it again.
        // Its presence afterwards shows that Close's end was the only one.
        server.sessions["s1"] = SlidesServer.Session()
        controller.pause().stop().destroy()
        waitFor { true }
        assertTrue("ended once", server.sessions.containsKey("s1"))

        // an album of three, by name
        GlobalData.selectedAlbum = Album(name = "Trip", slides = photos.map { Slide(it) }.toMutableList())
        val album = Robolectric.buildActivity(SelectedPhotosActivity::class.java).setup()
        assertEquals("1/3", album.get().findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals("Trip", album.get().findViewById<TextView>(R.id.nameText).text.toString())
        // photos[0] is the same file as the first picked photo, so its served bytes equal first.
        waitFor("the album's first photo") { photo().contentEquals(first) }
        album.pause().stop().destroy()
        // Destroying the screen without Close is still expected to end the session.
        waitFor("the album's session end") { !server.sessions.containsKey("s1") }

        // back, like Close, finishes once the session is ended and the result set
        server.sessions["s1"] = SlidesServer.Session()
        val back = Robolectric.buildActivity(SelectedPhotosActivity::class.java).setup()
        // The down and up events together make a full back press.
        back.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        back.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        waitFor("the end of the session") { back.get().isFinishing }
        assertEquals(PickConfig.PREVIEW_PHOTO_DATA, shadowOf(back.get()).resultCode)
        assertFalse(server.sessions.containsKey("s1"))
        back.pause().stop().destroy()
    }

    @Test
    fun cameraScannerTakesTheThirdFieldAndAnswers1001() {
        // a code without a third field is passed over
        QREader.queue.add("hello")
        val other = Robolectric.buildActivity(QRScannerActivity::class.java).setup().get()
        waitFor { true }
        assertFalse(other.isFinishing)

        QREader.queue.add("photodj://host:q42")
        val scanner = Robolectric.buildActivity(QRScannerActivity::class.java).setup().get()
        waitFor("the code") { scanner.isFinishing }
        assertEquals("q42", GlobalData.sessionId)
        assertEquals(1001, shadowOf(scanner).resultCode)

        val back = Robolectric.buildActivity(QRScannerActivity::class.java).setup().get()
        // Back is expected to finish with 1001 too, the same result code as a successful scan.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(back.isFinishing)
        assertEquals(1001, shadowOf(back).resultCode)
    }
}
