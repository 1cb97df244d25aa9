package com.mellarix.library.action

import android.view.View

/** A tap on the item at position; view is the item's root. */
interface MoreClickListener {
    fun onItemClick(view: View, position: Int)
}
