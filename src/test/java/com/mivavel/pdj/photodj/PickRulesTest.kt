/*
 * Checks how PickPhotoHelper groups the photos it reads through the content resolver, and how
 * PickFinishEvent posts reach MainActivity. The grouping test reads the helper's groupImage and
 * dirImage after each start call. The event test posts from background threads and checks the grid
 * size, the title and the thread on which the title changed.
 */
package com.mivavel.pdj.photodj

import android.os.Looper
import androidx.appcompat.widget.AppCompatTextView
import com.mellarix.eventbus.EventBus
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickFinishEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickRulesTest {
    @get:Rule val folder = TemporaryFolder()

    @After
    fun stop() = PickPhotoHelper.stop()

    @Test
    fun photosGroupByFolderSkippingMissingFilesAndGifsUnlessAsked() {
        FakeMediaProvider.install()
        val trips = FakeMediaProvider.addPhotos(folder.root, "Trips", 2)
        // The file really exists, and its image/gif row is added by hand.
        val gif = File(folder.root, "Fun/a.gif").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(71, 73, 70)) }.path
        FakeMediaProvider.rows.add(gif to "image/gif")
        // This row points at a path that is never created.
        FakeMediaProvider.rows.add(File(folder.root, "Gone/b.jpg").path to "image/jpeg")
        val resolver = RuntimeEnvironment.getApplication().contentResolver

        // groupImage is cleared first so that the waitFor below only sees the result of this run.
        PickPhotoHelper.groupImage = null
        PickPhotoHelper.start(false, resolver)
        waitFor("the groups") { PickPhotoHelper.groupImage != null }
        // With false, the gif and the missing file are left out, and ALL_PHOTOS holds the same two
        // paths as Trips.
        assertEquals(mapOf(PickConfig.ALL_PHOTOS to trips, "Trips" to trips), PickPhotoHelper.groupImage!!.mGroupMap)
        assertEquals(listOf(PickConfig.ALL_PHOTOS, "Trips"), PickPhotoHelper.dirImage!!.dirName)

        PickPhotoHelper.groupImage = null
        PickPhotoHelper.start(true, resolver)
        waitFor("the groups") { PickPhotoHelper.groupImage != null }
        // With true, the Fun folder appears and contains the gif.
        assertEquals(listOf(gif), PickPhotoHelper.groupImage!!.mGroupMap["Fun"])
    }

    @Test
    fun aTaggedEventFromAnotherThreadReachesOnlyTaggedSubscribersOnTheMainThread() {
        FakeMediaProvider.install()
        FakeMediaProvider.addPhotos(folder.root, "Pets", 2)
        FakeMediaProvider.addPhotos(folder.root, "Trips", 1)
        grantPhotoPermissions()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.findViewById<AppCompatTextView>(R.id.midTitle)
        waitFor("all photos") { activity.photoCount() == 3 }

        // untagged: the grid shows the folder, the title stays
        Thread { EventBus.post(PickFinishEvent("Trips")) }.apply { start(); join() }
        // An untagged post switches the grid to the single Trips photo.
        waitFor("the Trips grid") { activity.gridFragment.adapter.itemCount == 1 }
        assertEquals(PickConfig.ALL_PHOTOS, title.text.toString())

        var thread: Thread? = null
        title.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
            // Records which thread applies the text change, so the check below can compare it with
            // the main looper's thread.
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) { thread = Thread.currentThread() }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        // Tagged "switch" and posted from a worker thread; join waits for the post to return
        // before polling.
        Thread { EventBus.post(PickFinishEvent("Pets"), "switch") }.apply { start(); join() }
        waitFor("the Pets title") { title.text.toString() == "Pets" }
        assertEquals(Looper.getMainLooper().thread, thread)
        // Pets has two photos, so the grid now shows two cells.
        assertEquals(2, activity.gridFragment.adapter.itemCount)
    }
}
