package com.mivavel.pdj.photodj.widgets.pickphotoview.util

import android.content.ContentResolver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.mellarix.eventbus.EventBus
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickFinishEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.DirImage
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.GroupImage
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Reads the device's photos from MediaStore and groups them by folder.
 */
object PickPhotoHelper {
    /** Paths of the selected photos, shared by the grid and the screens that present them. */
    val selectImages: MutableList<String> = ArrayList()
    var groupImage: GroupImage? = null
    var dirImage: DirImage? = null

    private val executor = Executors.newSingleThreadExecutor()
    private var task: Future<*>? = null

    /**
     * Loads the photos off the main thread, newest first, then posts PickFinishEvent for the
     * all-photos group. GIFs are left out unless showGif.
     */
    fun start(showGif: Boolean, resolver: ContentResolver) {
        task?.cancel(true)
        task = executor.submit {
            val groups = LinkedHashMap<String, MutableList<String>>()
            groups[PickConfig.ALL_PHOTOS] = ArrayList()
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE),
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(0) ?: continue
                    if (!showGif && cursor.getString(1) == "image/gif") continue
                    if (!File(path).exists()) continue
                    groups.getValue(PickConfig.ALL_PHOTOS).add(path)
                    groups.getOrPut(File(path).parentFile?.name ?: "") { ArrayList() }.add(path)
                }
            }
            // Posted from the main thread, after the fragments that wait for it are attached.
            Handler(Looper.getMainLooper()).post {
                groupImage = GroupImage(groups)
                dirImage = DirImage(groups.keys.toList())
                EventBus.post(PickFinishEvent(PickConfig.ALL_PHOTOS))
            }
        }
    }

    /** Cancels a running load and forgets the selection. */
    fun stop() {
        task?.cancel(true)
        selectImages.clear()
    }
}
