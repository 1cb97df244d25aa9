/*
 * Drives MainActivity's photo picker with three Trips photos and two Pets photos: the selection
 * limit and the Done label, the folder list and switching between folders, the permission request
 * flow, and the back key and return dialogs. photos() registers the files and clears address and
 * selectedAlbum before each test. close() only tears down the controller once start() has set it.
 */
package com.mivavel.pdj.photodj

import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarix.eventbus.EventBus
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.activities.SelectedPhotosActivity
import com.mivavel.pdj.photodj.ui.show.GridFragment
import com.mivavel.pdj.photodj.ui.show.ListFragment
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickFinishEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.GridImage
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var trips: List<String>
    private lateinit var pets: List<String>

    @Before
    fun photos() {
        FakeMediaProvider.install()
        trips = FakeMediaProvider.addPhotos(folder.root, "Trips", 3)
        pets = FakeMediaProvider.addPhotos(folder.root, "Pets", 2)
        // With no address, Done stays disabled until a test sets one.
        GlobalData.address = null
        GlobalData.selectedAlbum = null
    }

    @After
    fun close() {
        PickPhotoHelper.stop()
        if (this::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun start(granted: Boolean = true): MainActivity {
        // With granted false, access is not granted up front, so the activity has to request it.
        if (granted) grantPhotoPermissions()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    @Test
    fun pickPhotosCountsTheSelectionWithinTheLimit() {
        val activity = start()
        activity.showPhotos(5)

        activity.tapPhoto(0)
        assertEquals(1, activity.selectImages.size)
        // The Done label shows the number of selected photos.
        assertEquals("Done (1)", activity.done().text.toString())
        assertEquals(View.VISIBLE, activity.grid().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.check).visibility)
        // no WiFi address: Done stays disabled and the WiFi alert shows
        assertFalse(activity.done().isEnabled)
        assertTrue(latestAlert().isShowing)

        GlobalData.address = "127.0.0.1"
        activity.tapPhoto(1)
        assertTrue(activity.done().isEnabled)
        // Tapping photo 1 a second time deselects it, leaving only photo 0's path.
        activity.tapPhoto(1)
        assertEquals(listOf(activity.gridFragment.adapter.list[0].let { (it as GridImage).path }), activity.selectImages)

        // The limit is lowered to 2 while one photo is selected. Tapping 1 adds it, and tapping 2
        // is refused with the toast, so the count stays at 2.
        GlobalData.model!!.pickPhotoSize = 2
        activity.tapPhoto(1)
        activity.tapPhoto(2)
        assertEquals(2, activity.selectImages.size)
        assertEquals("You can select up to 2 photos", ShadowToast.getTextOfLatestToast())
        assertEquals("Done (2)", activity.done().text.toString())
    }

    @Test
    fun foldersListAndSwitchKeepsSelections() {
        GlobalData.address = "127.0.0.1"
        val activity = start()
        activity.showPhotos(5)
        // The first Pets photo is found by its path, because its position in the all-photos grid
        // is not known in advance.
        val firstPet = (activity.gridFragment.adapter.list.first { (it as GridImage).path == pets[0] })
        activity.tapPhoto(activity.gridFragment.adapter.list.indexOf(firstPet))

        activity.findViewById<RelativeLayout>(R.id.switchLayout).performClick()
        waitFor("the folder list") { activity.supportFragmentManager.findFragmentByTag("ListFragment")!!.isVisible }
        val list = activity.supportFragmentManager.findFragmentByTag("ListFragment")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Folders are listed as ALL_PHOTOS, Trips, Pets, and the Pets row shows a count of 2.
        assertEquals(listOf(PickConfig.ALL_PHOTOS, "Trips", "Pets"), rows.map { it.findViewById<AppCompatTextView>(R.id.dirName).text.toString() })
        assertEquals("2", rows[2].findViewById<android.widget.TextView>(R.id.photoSize).text.toString())

        rows[2].performClick()
        waitFor("the Pets grid") { activity.gridFragment.isVisible && activity.gridFragment.adapter.itemCount == 2 }
        assertEquals("Pets", activity.findViewById<AppCompatTextView>(R.id.midTitle).text.toString())
        // The first Pets photo stays selected after the switch, so selections made in the
        // all-photos grid carry over to the folder grid.
        assertEquals(listOf(true, false), activity.gridFragment.adapter.list.map { (it as GridImage).select })

        // back in list mode returns to the grid instead of closing
        activity.findViewById<RelativeLayout>(R.id.switchLayout).performClick()
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitFor("the grid") { activity.gridFragment.isVisible }
        // Back from the list must not raise the close prompt: either there is no dialog, or the
        // latest one has another message.
        assertTrue(ShadowDialog.getLatestDialog() == null || latestAlert().message() != "Would you like to close the app?")

        // a folder list and grid made while no model is set have no rows to refresh on the next load
        GlobalData.model = null
        // commitNow attaches both fragments synchronously, before the post below.
        activity.supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, ListFragment()).add(R.id.fragmentContainer, GridFragment()).commitNow()
        EventBus.post(PickFinishEvent(PickConfig.ALL_PHOTOS))
        // After the post, the activity's grid still holds all five photos.
        assertEquals(5, activity.gridFragment.adapter.itemCount)
    }

    @Test
    fun permissionsAreRequestedThenPhotosLoadOrTheAppWarns() {
        val activity = start(granted = false)
        waitFor("the permission request") { shadowOf(activity).lastRequestedPermission != null }
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.READ_MEDIA_IMAGES))

        // Request code 1 with a result of -1 (denied) raises the warning alert.
        activity.onRequestPermissionsResult(1, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals("The App will not work without permission!", latestAlert().message())

        grantPhotoPermissions()
        // Once access is granted, a result of 0 (granted) loads all five photos.
        activity.onRequestPermissionsResult(1, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(0))
        waitFor("the photos") { activity.photoCount() == 5 }
        // an interrupted request answers with empty arrays while access is held
        activity.onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        waitFor("the photos") { activity.photoCount() == 5 }

        // With full access, the add text stays invisible.
        assertEquals(View.INVISIBLE, activity.findViewById<AppCompatTextView>(R.id.addTextView).visibility)

        // with access to selected photos only, the add button asks for all of them
        controller.pause().stop().destroy()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        val partial = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        waitFor("the photos") { partial.photoCount() == 5 }
        val add = partial.findViewById<AppCompatTextView>(R.id.addTextView)
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        // Tapping it requests READ_MEDIA_IMAGES and nothing else.
        assertEquals(listOf(android.Manifest.permission.READ_MEDIA_IMAGES), shadowOf(partial).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun backAsksBeforeClosingAndReturningOffersToDeselect() {
        val activity = start()
        activity.showPhotos(5)
        activity.tapPhoto(0)

        // back from the presentation on the Home tab: deselect all
        SelectedPhotosActivity.startActivity(activity, PickConfig.PREVIEW_PHOTO_DATA)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The returned result code is PREVIEW_PHOTO_DATA and no data intent comes back; the
        // deselect prompt follows.
        shadowOf(activity).receiveResult(started.intent, PickConfig.PREVIEW_PHOTO_DATA, null)
        assertEquals("Would you like to deselect all selected photos?", latestAlert().message())
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the deselection") { activity.gridFragment.adapter.list.none { (it as GridImage).select } }
        assertTrue(activity.selectImages.isEmpty())
        // After the positive answer, no photo is selected and Done shows 0.
        assertEquals("Done (0)", activity.done().text.toString())

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("Would you like to close the app?", latestAlert().message())
        // The negative answer keeps the activity open; a second back answered positively finishes
        // it.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { true }
        assertFalse(activity.isFinishing)

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertTrue(activity.isFinishing)
        // the event bus no longer reaches it
        EventBus.post(PickFinishEvent("Pets"), "switch")
        // midTitle may be gone after finishing. The fallback to ALL_PHOTOS lets the check pass in
        // that case, so it only fails if the title changed to Pets.
        assertEquals(PickConfig.ALL_PHOTOS, activity.findViewById<AppCompatTextView?>(R.id.midTitle)?.text?.toString() ?: PickConfig.ALL_PHOTOS)
    }
}
