/*
 * Exercises FileAPI's callback-style album calls against real files in the private albums
 * directory, the files dir and the cache. The await helper turns each callback into a return
 * value. The tests cover save, list, read and delete of albums, the effect of a malformed file,
 * and opening a zipped album.
 */
package com.mivavel.pdj.photodj

import android.content.Context
import android.net.Uri
import com.mivavel.pdj.photodj.api.FileAPI
import com.mivavel.pdj.photodj.ui.albums.Album
import com.mivavel.pdj.photodj.ui.albums.Slide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The album file calls on real files. */
@RunWith(RobolectricTestRunner::class)
class FileApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dir get() = context.getDir("albums", Context.MODE_PRIVATE)

    /**
     * The callback stores its argument in result, and the test polls until result no longer holds
     * the private sentinel. Comparing by identity lets a Unit or null result still count as
     * delivered.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val none = Any()
        var result: Any? = none
        call { result = it }
        waitFor("the callback") { result !== none }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    @Test
    fun albumsSaveListReadAndDelete() {
        // The name contains a comma and must read back unchanged.
        val album = Album(uniqId = "1.csv", name = "Beach, 2024", slides = mutableListOf(Slide("/a/1.jpg"), Slide("/a/2.jpg")))
        assertTrue(await<Boolean> { FileAPI.saveTextFile(context, album, it) })
        // Saving a null album reports false.
        assertFalse(await<Boolean> { FileAPI.saveTextFile(context, null, it) })
        // A non-album file sits in the same directory: getCustomFiles still returns a single
        // album, but getCustomFilesDirectory lists this file too.
        File(dir, "notes.txt").writeText("not an album")

        val listed = await<ArrayList<Album>> { FileAPI.getCustomFiles(context, it) }.single()
        assertEquals(listOf("1.csv", "Beach, 2024", "/a/1.jpg", "/a/2.jpg"), listOf(listed.uniqId, listed.name) + listed.slides.map { it.localId })
        // Every field except dateCreated must match the album that was saved.
        assertEquals(listed.copy(dateCreated = album.dateCreated), album.copy())
        // The name comes back with the first argument set to "ignored", so the lookup here goes by
        // the file name.
        assertEquals(listed.name, FileAPI.getFile("ignored", "1.csv", context)!!.name)
        assertNull(FileAPI.getCustomFile("missing.csv", context))

        assertEquals(listOf("1.csv", "notes.txt"), await<String> { FileAPI.getCustomFilesDirectory(context, it) }.lines().filter { it.isNotEmpty() }.map { File(it).name }.sorted())

        val logged = mutableListOf<String>()
        // The effect of readTextFile is observed through the log: the planted tree records each
        // message, and the test waits for the line naming kept.txt.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        })
        File(context.filesDir, "kept.txt").writeText("x")
        FileAPI.readTextFile(context, "kept.txt")
        waitFor("the file list") { logged.contains("readTextFile=>kept.txt") }
        // uprootAll removes the planted tree so it stops collecting messages.
        Timber.uprootAll()

        await<Unit> { done -> FileAPI.deleteFile(context, album) { done(Unit) } }
        assertFalse(File(dir, "1.csv").exists())
    }

    @Test
    fun aMalformedAlbumFileEmptiesTheListAndReadsAsNull() {
        File(dir, "2.csv").writeText("localId|slideName|slideDetails|Fine\n/b/1.jpg\n")
        // This header has only two fields. The well-formed 2.csv is also present, yet the listing
        // comes back empty, while getCustomFile still reads 2.csv on its own.
        File(dir, "3.csv").writeText("short|header\n")
        assertEquals(0, await<ArrayList<Album>> { FileAPI.getCustomFiles(context, it) }.size)
        assertNull(FileAPI.getCustomFile("3.csv", context))
        assertEquals("Fine", FileAPI.getCustomFile("2.csv", context)!!.name)
    }

    @Test
    fun openFileReadsTheFirstEntryOfAZipAndFailsOnAnEmptyOne() {
        val zip = File(context.cacheDir, "album.zip")
        // The zip holds two entries. Only the first, album.csv, provides the name and slides, and
        // the album gets an id ending in .csv.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("album.csv"))
            it.write("localId|slideName|slideDetails|Trip\n/c/1.jpg\n/c/2.jpg\n".toByteArray())
            it.putNextEntry(ZipEntry("other.csv"))
            it.write("x|y|z|Other\n".toByteArray())
        }
        val album = await<Album> { FileAPI.openFile(context, Uri.fromFile(zip), it) }
        assertEquals("Trip", album.name)
        assertEquals(listOf("/c/1.jpg", "/c/2.jpg"), album.slides.map { it.localId })
        assertTrue(album.uniqId.endsWith(".csv"))

        val empty = File(context.cacheDir, "empty.zip").apply { ZipOutputStream(outputStream()).close() }
        // An empty zip calls the failure callback instead of the success one.
        assertEquals(Unit, await<Unit> { failed -> FileAPI.openFile(context, Uri.fromFile(empty), {}, { failed(Unit) }) })
    }
}
