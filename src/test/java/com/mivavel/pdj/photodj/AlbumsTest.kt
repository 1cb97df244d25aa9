/*
 * Drives MainActivity under Robolectric through the album workflow: creating an album from picked
 * photos, the subscription prompt for a further album, the Albums tab list with its selection and
 * edit modes, and the album editor's reorder, add, delete and rename. Each test writes album files
 * into the app's private albums directory before start() builds the activity, then reads those
 * files back to check what the app wrote. setUp clears the shared selection and purchases and
 * grants photo access. tearDown reads the lateinit controller without a guard, so every test must
 * call start().
 */
package com.mivavel.pdj.photodj

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PlayStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mellarix.library.MoreAdapter
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.ui.NewPresentationDialogFragment
import com.mivavel.pdj.photodj.ui.albums.Album
import com.mivavel.pdj.photodj.ui.albums.AlbumGridFragment
import com.mivavel.pdj.photodj.ui.albums.AlbumsFragment
import com.mivavel.pdj.photodj.ui.albums.ItemMoveCallback
import com.mivavel.pdj.photodj.ui.albums.Slide
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.GridImage
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AlbumsTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards;
     * FakeMediaProvider.addPhotos writes the photo files under it.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var photos: List<String>
    /**
     * A getter, so getDir runs on each read; getDir creates the directory when it is absent.
     */
    private val albumsDir get() = RuntimeEnvironment.getApplication().getDir("albums", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        FakeMediaProvider.install()
        // The three paths keep insertion order, and tests index into them, so the expected slide
        // lists are built from photos[0..2].
        photos = FakeMediaProvider.addPhotos(folder.root, "Trips", 3)
        // GlobalData and PlayStore.purchases outlive a single test, so both are reset here and
        // each test starts with no album selected and no purchase recorded.
        GlobalData.selectedAlbum = null
        PlayStore.purchases.clear()
        grantPhotoPermissions()
    }

    @After
    fun tearDown() {
        PickPhotoHelper.stop()
        controller.pause().stop().destroy()
    }

    private fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The 3 passed to showPhotos matches the number of photos setUp registered.
        return controller.get().also { it.showPhotos(3) }
    }

    /**
     * Album k (k = 1..count) gets the first k photos as slides and the timestamp k * 86_400_000L,
     * so a higher k is newer and longer: saveAlbums(3) gives Album 1 with one slide up to Album 3
     * with three. It returns the saved files in that order.
     */
    private fun saveAlbums(count: Int) = (1..count).map { saveAlbumFile(Album(name = "Album $it", slides = photos.take(it).map { p -> Slide(p) }.toMutableList()), it * 86_400_000L) }

    private fun MainActivity.createAlbum(name: String) {
        // A non-null address is set first; PickerTest shows that Done stays disabled without one.
        GlobalData.address = "127.0.0.1"
        // Photos 0 and 2 are picked, which is why the saved Holiday file lists photos[0] and then
        // photos[2].
        tapPhoto(0)
        tapPhoto(2)
        done().performClick()
        waitFor("the new album dialog") { supportFragmentManager.findFragmentByTag("NewPresentationDialog")?.view != null }
        val dialog = supportFragmentManager.findFragmentByTag("NewPresentationDialog") as NewPresentationDialogFragment
        dialog.requireView().findViewById<Button>(R.id.createAlbumButton).performClick()
        // The first click is made with the name field still empty, and the dialog must still be
        // attached afterwards; only the second click, after setText, creates the album.
        assertTrue("an empty name keeps the dialog", dialog.isAdded)
        dialog.requireView().findViewById<EditText>(R.id.nameEditText).setText(name)
        dialog.requireView().findViewById<Button>(R.id.createAlbumButton).performClick()
    }

    private fun MainActivity.albumsTab(): RecyclerView {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_albums
        // The fragment tagged Albums may have no view yet when the item is selected, so this polls
        // before the RecyclerView is looked up.
        waitFor("the albums tab") { supportFragmentManager.findFragmentByTag("Albums")?.view != null }
        return supportFragmentManager.findFragmentByTag("Albums")!!.requireView().findViewById(R.id.recyclerView)
    }

    private fun RecyclerView.rows(): List<View> {
        // Measuring and laying out in a fixed 1080x1920 box makes the RecyclerView bind its
        // children, so that view holders exist; the !! fails for any row that falls outside that
        // box.
        measure(0, 0); layout(0, 0, 1080, 1920)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Albums tab, Edit, then a tap on the first of count albums: its editor. */
    private fun MainActivity.editFirstAlbum(count: Int): AlbumGridFragment {
        val list = albumsTab()
        waitFor("the albums") { list.adapter!!.itemCount == count }
        // In edit mode a row click opens the album editor instead of selecting the album.
        supportFragmentManager.findFragmentByTag("Albums")!!.requireView().findViewById<Button>(R.id.buttonEdit).performClick()
        list.rows()[0].performClick()
        waitFor("the album grid") { supportFragmentManager.fragments.any { it is AlbumGridFragment && it.view != null } }
        // single() fails if more than one editor fragment is present.
        return supportFragmentManager.fragments.filterIsInstance<AlbumGridFragment>().single()
    }

    @Test
    fun aThirdAlbumIsSavedAndTheAlbumsTabOpens() {
        saveAlbums(2)
        val activity = start()
        activity.createAlbum("Holiday")
        // With two albums already saved, a third is allowed, and the activity moves to tab 1.
        waitFor("the albums tab") { activity.selectedTab == 1 && activity.supportFragmentManager.findFragmentByTag("Albums") != null }
        val saved = albumsDir.listFiles()!!.map { it.readText() }
        assertEquals(3, saved.size)
        // The expected file text is a header row ending in the album name, then one slide path per
        // line, each line ending in a newline.
        assertTrue(saved.contains("localId|slideName|slideDetails|Holiday\n${photos[0]}\n${photos[2]}\n"))
    }

    @Test
    fun aFourthAlbumAsksForTheSubscriptionAndUnpaidSavesNothing() {
        // With three albums already saved, the next one brings up the subscription dialog instead
        // of being saved.
        saveAlbums(3)
        val activity = start()
        activity.createAlbum("Fourth")
        waitFor("the subscription dialog") { activity.subscriptionDialogFragment.view != null }
        activity.subscriptionDialogFragment.requireView().findViewById<Button>(R.id.monthlyButton).performClick()
        // no product is loaded unpaid: nothing is bought and nothing saved
        waitFor("the dialog to close") { !activity.subscriptionDialogFragment.isAdded }
        // The file count stays at 3 and the tab stays at 0, so the unpaid path neither saves nor
        // navigates.
        assertEquals(3, albumsDir.listFiles()!!.size)
        assertEquals(0, activity.selectedTab)
    }

    @Test
    fun albumsListNewestFirstAtMostTwoAndOneIsSelected() {
        val activity = start()
        var list = activity.albumsTab()
        val albums = activity.supportFragmentManager.findFragmentByTag("Albums")!!.requireView()
        // With no album files, the list shows its empty text and Edit is disabled.
        waitFor("the empty text") { albums.findViewById<View>(R.id.emptyListTextView).visibility == View.VISIBLE }
        assertFalse(albums.findViewById<Button>(R.id.buttonEdit).isEnabled)

        saveAlbums(3)
        // The three albums are written while the activity is running; leaving for Home and
        // selecting Albums again makes the tab pick them up.
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        list = activity.albumsTab()
        // Three files are saved but only two rows appear.
        waitFor("the albums") { list.adapter!!.itemCount == 2 }
        val rows = list.rows()
        // The expected date is the default-locale format of the same timestamp saveAlbums gave
        // Album 3, the newest and first row.
        val day = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(3 * 86_400_000L))
        assertEquals(listOf("Album 3", "Album 2"), rows.map { it.findViewById<TextView>(R.id.nameLabel).text.toString() })
        // The details line joins that date with the slide count, and Album 3 holds three slides.
        assertEquals("$day - 3 slides", rows[0].findViewById<TextView>(R.id.detailsLabel).text.toString())

        val present = activity.supportFragmentManager.findFragmentByTag("Albums")!!.requireView().findViewById<Button>(R.id.buttonPresent)
        assertFalse(present.isEnabled)
        // Selecting row 1 (Album 2) enables Present and stores that album in
        // GlobalData.selectedAlbum.
        rows[1].performClick()
        waitFor { true }
        assertTrue(present.isEnabled)
        assertEquals("Album 2", GlobalData.selectedAlbum!!.name)
        // The rows are laid out again after the click so that the current views are read; the
        // selected row shows the check icon.
        val icon = list.rows()[1].findViewById<ImageView>(R.id.accessoryImageView)
        assertEquals(R.drawable.baseline_check_24, shadowOf(icon.drawable).createdFromResId)

        val edit = activity.supportFragmentManager.findFragmentByTag("Albums")!!.requireView().findViewById<Button>(R.id.buttonEdit)
        edit.performClick()
        assertEquals("Cancel", edit.text.toString())
        // In edit mode the button reads Cancel and rows show the forward arrow; a second click
        // restores Edit.
        assertEquals(R.drawable.baseline_arrow_forward_ios_24, shadowOf(list.rows()[0].findViewById<ImageView>(R.id.accessoryImageView).drawable).createdFromResId)
        edit.performClick()
        assertEquals("Edit", edit.text.toString())
    }

    @Test
    fun editRenamesAddsReordersAndDeletes() {
        // Album 1 holds one slide. Two is saved with a later timestamp and all three photos, so it
        // is listed first and is the album editFirstAlbum(2) opens.
        val file = saveAlbums(1).single()
        saveAlbumFile(Album(name = "Two", slides = photos.map { Slide(it) }.toMutableList()), 2 * 86_400_000L)
        val activity = start()
        val editor = activity.editFirstAlbum(2)
        val grid = editor.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        // The editor shows one cell per slide of Two, laid out in four columns.
        assertEquals(3, grid.rows().size)

        // drag the first photo onto the second
        val cells = grid.rows().map { grid.getChildViewHolder(it) }
        // The onMove is built directly around the grid's adapter and called by hand; swapping
        // cells 0 and 1 must also reorder editor.album.slides.
        ItemMoveCallback(grid.adapter as MoreAdapter).onMove(grid, cells[0], cells[1])
        assertEquals(listOf(photos[1], photos[0], photos[2]), editor.album.slides.map { it.localId })

        // add two pictures from the system picker
        editor.requireView().findViewById<Button>(R.id.buttonAdd).performClick()
        // Add launches an ACTION_GET_CONTENT request for a result, and the test answers it with
        // two file URIs.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // newRawUri carries the first URI and addItem the second, so the returned ClipData has two
        // items.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(java.io.File(photos[0]))).apply { addItem(ClipData.Item(Uri.fromFile(java.io.File(photos[1])))) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        // Three slides plus two picked photos gives five.
        waitFor("the added photos") { editor.album.slides.size == 5 }
        // The added slides are compared with photos 0 and 1 by content, not by path, so the check
        // holds whether or not the editor keeps the original paths.
        assertEquals(photos.take(2).map { java.io.File(it).readBytes().toList() }, editor.album.slides.drop(3).map { java.io.File(it.localId).readBytes().toList() })

        // select the first and delete it
        grid.rows()[0].performClick()
        editor.requireView().findViewById<View>(R.id.moreOptionsButton).performClick()
        clickPopupMenuItem("Delete selected")
        // After the drag the order is photos 1, 0, 2 plus the two added photos. Deleting cell 0
        // (photos[1]) leaves photos 0 and 2 at the front and four cells in total.
        assertEquals(listOf(photos[0], photos[2]), editor.album.slides.take(2).map { it.localId })
        assertEquals(4, grid.adapter!!.itemCount)

        editor.requireView().findViewById<EditText>(R.id.albumNameEditText).setText("Renamed")
        editor.requireView().findViewById<Button>(R.id.buttonClose).performClick()
        waitFor("the albums list again") { activity.supportFragmentManager.fragments.none { it is AlbumGridFragment } }
        // Two was saved with timestamp 2 * 86_400_000L, and its file name is that number plus
        // .csv. Renaming keeps that name, and the file holds the header plus four slide lines,
        // five lines in all.
        val saved = java.io.File(albumsDir, "${2 * 86_400_000L}.csv").readLines()
        assertEquals("localId|slideName|slideDetails|Renamed", saved[0])
        assertEquals(5, saved.size)

        // delete the other album from its menu
        val again = (activity.supportFragmentManager.findFragmentByTag("Albums") as AlbumsFragment).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the albums") { again.adapter!!.itemCount == 2 }
        activity.supportFragmentManager.findFragmentByTag("Albums")!!.requireView().findViewById<Button>(R.id.buttonEdit).performClick()
        // Row 1 is Album 1, the older album, opened here in edit mode.
        again.rows()[1].performClick()
        waitFor("the album grid") { activity.supportFragmentManager.fragments.any { it is AlbumGridFragment && it.view != null } }
        val other = activity.supportFragmentManager.fragments.filterIsInstance<AlbumGridFragment>().single().requireView()
        // deleting every slide leaves no cell on the screen
        val otherGrid = other.findViewById<RecyclerView>(R.id.recyclerView)
        otherGrid.rows()[0].performClick()
        other.findViewById<View>(R.id.moreOptionsButton).performClick()
        clickPopupMenuItem("Delete selected")
        // The grid is laid out again after the delete, so childCount 0 shows that no cell remains
        // for Album 1's single slide.
        otherGrid.rows()
        assertEquals(0, otherGrid.childCount)
        other.findViewById<View>(R.id.moreOptionsButton).performClick()
        clickPopupMenuItem("Delete album")
        // Delete album must remove the file saveAlbums returned and close the editor.
        waitFor("the album file to go") { !file.exists() && activity.supportFragmentManager.fragments.none { it is AlbumGridFragment } }
    }

    @Test
    fun aLongDragKeepsTheScreenTheSlidesAndTheFileInOneOrder() {
        // Slide i is a new file copied from photos[i % 3], so all six slides have distinct paths
        // even though their contents repeat.
        val paths = (0 until 6).map { java.io.File(photos[it % 3]).copyTo(folder.newFile("slide$it.jpg"), true).path }
        val file = saveAlbumFile(Album(name = "Six", slides = paths.map { Slide(it) }.toMutableList()), 86_400_000L)
        val activity = start()
        val editor = activity.editFirstAlbum(1)
        val grid = editor.requireView().findViewById<RecyclerView>(R.id.recyclerView)

        // the grid's own drag callback, as ItemTouchHelper calls it: a cell one row down and one row up
        val helper = (0 until grid.itemDecorationCount).map { grid.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The private mCallback field is read by reflection, so this is the same callback the
        // grid's touch handling uses, unlike the ItemMoveCallback built by hand in the previous
        // test.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Trace: 0 1 2 3 4 5; moving 0 to position 4 gives 1 2 3 4 0 5; moving position 5 to 1
        // gives 1 5 2 3 4 0, the expected order, as in a remove and reinsert.
        for ((from, to) in listOf(0 to 4, 5 to 1)) {
            // The holders are read again on each pass because the first move changes which cell
            // sits at each position.
            val cells = grid.rows().map { grid.getChildViewHolder(it) }
            callback.onMove(grid, cells[from], cells[to])
        }
        // Each cell's tag is a GridImage carrying its path; the screen, the album's slides and the
        // adapter list must all show the same order.
        val shown = grid.rows().map { (it.tag as GridImage).path }
        assertEquals(listOf(1, 5, 2, 3, 4, 0).map { paths[it] }, shown)
        assertEquals(shown, editor.album.slides.map { it.localId })
        assertEquals(shown, (grid.adapter as MoreAdapter).list.map { (it as GridImage).path })

        editor.requireView().findViewById<Button>(R.id.buttonClose).performClick()
        waitFor("the albums list again") { activity.supportFragmentManager.fragments.none { it is AlbumGridFragment } }
        // After its header line, the saved file must list the slides in that same order.
        assertEquals(shown, file.readLines().drop(1))
    }
}
