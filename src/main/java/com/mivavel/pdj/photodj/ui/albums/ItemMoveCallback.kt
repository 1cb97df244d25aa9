package com.mivavel.pdj.photodj.ui.albums

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag in any direction, no swipe; each move and the end of a drag go to listener.
 */
class ItemMoveCallback(private val listener: ItemMoveCallbackListener) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A drag may land on a cell that is not next to it (one row down in the grid): hand it on as
        // swaps of neighbours, so that the screen, the adapter's list and the listener's list agree.
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        for (i in from until to) listener.onRowMove(i, i + 1)
        for (i in from downTo to + 1) listener.onRowMove(i, i - 1)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        listener.onDragFinished()
    }
}
