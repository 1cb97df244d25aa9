package com.mellarix.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Binds one item of type T. values are extra values the adapter hands to its holders.
 */
abstract class MoreViewHolder<T : Any>(val values: Map<String, Any>, override val containerView: View) :
    RecyclerView.ViewHolder(containerView), LayoutContainer {

    abstract fun bindData(data: T, payloads: List<*>)
}
