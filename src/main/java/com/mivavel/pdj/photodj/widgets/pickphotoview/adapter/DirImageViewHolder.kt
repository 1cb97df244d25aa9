/*
 * Grid cell for one photo folder that shows the folder's first image as a cover, its image count
 * and its name. Tapping the cell posts the folder name as a PickFinishEvent on the "switch"
 * channel. The folder map is read from PickPhotoHelper once, when the holder is created.
 */
package com.mivavel.pdj.photodj.widgets.pickphotoview.adapter

import android.net.Uri
import android.view.View
import com.bumptech.glide.Glide
import com.mivavel.pdj.photodj.databinding.PickItemListLayoutBinding
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickFinishEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.GlideHelper
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import com.mellarix.eventbus.EventBus
import com.mellarix.library.MoreViewHolder

class DirImageViewHolder(values: Map<String, Any>, containerView: View) :
    MoreViewHolder<String>(values, containerView) {

    private val context = containerView.context
    private val groupImage = PickPhotoHelper.groupImage

    override fun bindData(data: String, payloads: List<*>) {
        val mBinding = PickItemListLayoutBinding.bind(itemView)
        val list = groupImage?.mGroupMap?.get(data)
        // A folder with no map entry or no images returns early, so no cover, texts or click
        // listener are set.
        if (list == null || list.isEmpty()) return
        Glide.with(context.applicationContext)
            .asBitmap()
            .load(Uri.parse("file://" + list[0]))
            .apply(GlideHelper.imageLoadOption())
            .into(mBinding.cover)
        mBinding.photoSize.text = list.size.toString()
        mBinding.dirName.text = data

        containerView.setOnClickListener {
            EventBus.post(PickFinishEvent(data), "switch")
        }

    }
}
