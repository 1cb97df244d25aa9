/*
 * Shows one GridImage in a square grid cell. The cell size is set once, when the holder is made.
 * Each bind shows the check mark and GIF badge and loads the photo's thumbnail.
 */
package com.mivavel.pdj.photodj.widgets.pickphotoview.adapter

import android.net.Uri
import android.view.View
import com.bumptech.glide.Glide
import com.mellarix.library.MoreViewHolder
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.databinding.PickItemGridLayoutBinding
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.GridImage
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.GlideHelper
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickUtils

class GridImageViewHolder(values: Map<String, Any>, containerView: View) :
    MoreViewHolder<GridImage>(values, containerView) {

    private val binding = PickItemGridLayoutBinding.bind(containerView)

    init {
        // Square cells: the screen width less one gap a column and one more, shared by the columns.
        val spanCount = GlobalData.model?.spanCount ?: 4
        val utils = PickUtils.getInstance(containerView.context)
        // For example, on a screen 1080 px wide with density 2 and four columns, the gap is 8 px,
        // so each cell is (1080 - 8 × 5) / 4 = 260 px.
        val width = (utils.widthPixels - utils.dp2px(PickConfig.ITEM_SPACE) * (spanCount + 1)) / spanCount
        containerView.layoutParams.width = width
        containerView.layoutParams.height = width
    }

    override fun bindData(data: GridImage, payloads: List<*>) {
        // The click listener reads the bound item back from the tag.
        containerView.tag = data
        binding.check.visibility = if (data.select) View.VISIBLE else View.GONE
        // Matches on the extension and ignores case, so .GIF counts too.
        binding.gif.visibility = if (data.path.endsWith(".gif", true)) View.VISIBLE else View.GONE
        // A bind with payloads only refreshes the badges and keeps the image that is already
        // loaded.
        if (payloads.isEmpty()) {
            Glide.with(containerView.context.applicationContext)
                .load(Uri.parse("file://" + data.path))
                .apply(GlideHelper.imageLoadOption())
                .into(binding.image)
        }
    }
}
