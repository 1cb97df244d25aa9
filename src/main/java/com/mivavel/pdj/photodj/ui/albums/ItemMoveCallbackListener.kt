/*
 * Callbacks for a row moving between positions and for drag completion.
 */
package com.mivavel.pdj.photodj.ui.albums

interface ItemMoveCallbackListener {
    fun onRowMove(fromPosition: Int, toPosition: Int)
    fun onDragFinished()
}
