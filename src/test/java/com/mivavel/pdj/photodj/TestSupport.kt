/*
 * Shared helpers for the Robolectric tests. They include a polling wait that drives the main
 * looper by hand, a content provider that answers media store queries, and shortcuts that find and
 * tap views in MainActivity, popup menus and dialogs. Most tap helpers end with waitFor, so the
 * work a tap posts to the main thread runs before the caller's next step. FakeMediaProvider keeps
 * its rows in a companion list shared by every instance, so each test must call install before
 * addPhotos.
 */
package com.mivavel.pdj.photodj

import android.Manifest
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds, while background threads work; fails after 10 s. */
fun waitFor(what: String = "condition", cond: () -> Boolean) {
    // The deadline is wall-clock time, so background threads keep working while the main looper
    // advances only here. waitFor { true } is a single looper pass.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Runs the main-thread tasks that are due, then checks cond on the test thread.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

fun grantPhotoPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}

/** The device's media store as the picker reads it: rows of (path, mime type). */
class FakeMediaProvider : android.content.ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns all rows, whatever the uri, projection, selection or sort. The columns
     * are fixed as DATA, then MIME_TYPE.
     */
    override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): android.database.Cursor =
        android.database.MatrixCursor(arrayOf(android.provider.MediaStore.Images.Media.DATA, android.provider.MediaStore.Images.Media.MIME_TYPE))
            .apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
    override fun getType(uri: android.net.Uri): String? = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        val rows = mutableListOf<Pair<String, String>>()

        /** Writes count small JPEGs into folder dir under root and lists them. */
        fun addPhotos(root: java.io.File, dir: String, count: Int): List<String> = (1..count).map {
            val file = java.io.File(root, "$dir/photo$it.jpg").apply { parentFile!!.mkdirs() }
            // Photo N is 40+N pixels wide with red level N*40. For three photos the widths are 41,
            // 42 and 43 and the reds are 40, 80 and 120, so the files differ in bytes.
            val bitmap = android.graphics.Bitmap.createBitmap(40 + it, 30, android.graphics.Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(android.graphics.Color.rgb(it * 40, 100, 200))
            file.outputStream().use { out -> bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out) }
            // Rows keep insertion order, which is the order query returns them in.
            rows.add(file.path to "image/jpeg")
            file.path
        }

        fun install() {
            rows.clear()
            // "media" is the MediaStore authority, so media store URIs resolve to this provider.
            org.robolectric.Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        }
    }
}

/**
 * Throws if no dialog has been shown or if the latest one is not an AppCompat AlertDialog.
 */
fun latestAlert() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

fun androidx.appcompat.app.AlertDialog.message() = findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

fun com.mivavel.pdj.photodj.activities.MainActivity.grid(): androidx.recyclerview.widget.RecyclerView =
    gridFragment.requireView().findViewById(R.id.recyclerView)

/**
 * Any exception while reading the adapter, as before the grid fragment is ready, reads as -1.
 * waitFor then keeps polling instead of failing.
 */
fun com.mivavel.pdj.photodj.activities.MainActivity.photoCount() = runCatching { gridFragment.adapter.itemCount }.getOrDefault(-1)

/** Waits until the grid holds count photos and lays it out. */
fun com.mivavel.pdj.photodj.activities.MainActivity.showPhotos(count: Int) {
    waitFor("$count photos") { photoCount() == count }
    // A RecyclerView binds view holders only after measure and layout; 1080 by 1920 gives the grid
    // room for the cells tapPhoto needs.
    grid().measure(0, 0)
    grid().layout(0, 0, 1080, 1920)
}

fun com.mivavel.pdj.photodj.activities.MainActivity.tapPhoto(position: Int) {
    // The !! throws when the position has no bound view holder, as before showPhotos has laid out
    // the grid.
    grid().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    waitFor("the tap") { true }
}

fun com.mivavel.pdj.photodj.activities.MainActivity.done(): androidx.appcompat.widget.AppCompatTextView = findViewById(R.id.sureTextView)

/** Taps the item titled title in the popup menu on screen. */
fun clickPopupMenuItem(title: String) {
    fun listIn(view: android.view.View): android.widget.ListView? = when (view) {
        is android.widget.ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }
    // Searches the newest window first, depth first through its views, because the popup's list
    // sits in the latest window. Throws if no window holds a ListView.
    val list = android.view.WindowManagerGlobal.getInstance().windowViews.asReversed().firstNotNullOf { listIn(it) }
    // first throws when no item has that title.
    val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).title == title }
    list.performItemClick(null, position, 0)
    waitFor("the menu item") { true }
}

/** Writes album as the app saves it, dated modified. */
fun saveAlbumFile(album: com.mivavel.pdj.photodj.ui.albums.Album, modified: Long): java.io.File =
    java.io.File(RuntimeEnvironment.getApplication().getDir("albums", android.content.Context.MODE_PRIVATE), "$modified.csv").apply {
        writeText(album.serializeForFile())
        setLastModified(modified)
    }
