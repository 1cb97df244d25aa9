/*
 * Grid cell that makes itself square and, when tapped, prepares an empty file and asks a camera
 * app to write a photo into it. The init block sizes the cell from the screen width, item spacing
 * and the model's span count, and skips sizing when no model is set. bindData ignores the bound
 * string and only installs the click listener. The result comes back to the hosting Activity under
 * PickConfig.CAMERA_PHOTO_DATA.
 */
package com.mivavel.pdj.photodj.widgets.pickphotoview.adapter

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickUtils
import com.mellarix.library.MoreViewHolder
import java.io.IOException

class CameraViewHolder(values: Map<String, Any>, containerView: View) :
    MoreViewHolder<String>(values, containerView) {

    private val context = containerView.context

    init {
        GlobalData.model?.let {
            val photoWidth = PickUtils.getInstance(context.applicationContext).widthPixels
            // There are spanCount + 1 gaps, one at each edge and one between each pair of columns.
            // For example, with a 1080 px screen, 4 columns and an 8 px gap, each cell is (1080 -
            // 40) / 4 = 260 px.
            val space = PickUtils.getInstance(context.applicationContext).dp2px(PickConfig.ITEM_SPACE) * (it.spanCount + 1)
            val width = (photoWidth - space) / it.spanCount

            containerView.layoutParams.apply {
                this.width = width
                this.height = width
            }
        }
    }
    override fun bindData(data: String, payloads: List<*>) {
        containerView.setOnClickListener {

            // Launch camera
            try {
                val photoFile = PickUtils.getInstance(context.applicationContext).getPhotoFile(context.applicationContext)
                // Deleting first lets createNewFile succeed with a fresh empty file, and if
                // creation fails no camera is launched.
                photoFile.delete()
                if (photoFile.createNewFile()) {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, PickUtils.getInstance(context.applicationContext).getUri(photoFile))
                    (context as? Activity)?.startActivityForResult(intent, PickConfig.CAMERA_PHOTO_DATA)
                }
            } catch (e: IOException) { e.printStackTrace() }
        }
    }
}
