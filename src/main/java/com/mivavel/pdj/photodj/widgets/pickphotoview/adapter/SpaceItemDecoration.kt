/*
 * Sets each grid cell's offsets from its column so that all gaps are even.
 */
package com.mivavel.pdj.photodj.widgets.pickphotoview.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of space pixels around the cells of a grid with spanCount columns.
 */
class SpaceItemDecoration(private val space: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        // With space 8 and 4 columns, left/right offsets are 8/2, 6/4, 4/6 and 2/8, so each cell
        // gives up 10 px and neighbouring cells meet at 8.
        outRect.left = space - column * space / spanCount
        outRect.right = (column + 1) * space / spanCount
        outRect.top = if (position < spanCount) space else 0
        outRect.bottom = space
    }
}
