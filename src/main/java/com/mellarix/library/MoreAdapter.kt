/*
 * Shows a mixed list in a RecyclerView, with one view type per registered RegisterItem, numbered
 * by registration order. getItemViewType picks the first item whose holder's type argument accepts
 * the element. onCreateViewHolder builds that holder by reflection, and onBindViewHolder sets the
 * click listener and binds the element. Drag swaps arrive through onRowMove, which changes list
 * before it tells the optional move listener.
 */
package com.mellarix.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellarix.library.link.RegisterItem
import com.mivavel.pdj.photodj.ui.albums.ItemMoveCallbackListener
import java.lang.reflect.ParameterizedType
import java.util.Collections

/**
 * A RecyclerView adapter over a list of any items. Each registered item type binds the items of
 * its holder's data class.
 */
class MoreAdapter : RecyclerView.Adapter<MoreViewHolder<Any>>(), ItemMoveCallbackListener {
    val list: MutableList<Any> = ArrayList()
    private val items = ArrayList<RegisterItem>()
    private var itemMoveListener: ItemMoveCallbackListener? = null

    fun register(item: RegisterItem) {
        items.add(item)
    }

    fun attachTo(recyclerView: RecyclerView): MoreAdapter {
        recyclerView.adapter = this
        return this
    }

    /** Adds one item, or each item of a list. Callers also change list directly, so all is redrawn. */
    fun loadData(data: Any) {
        if (data is List<*>) data.forEach { if (it != null) list.add(it) } else list.add(data)
        notifyDataSetChanged()
    }

    fun removeAllData() {
        list.clear()
        notifyDataSetChanged()
    }

    fun getData(position: Int): Any = list[position]

    fun setItemMoveCallback(listener: ItemMoveCallbackListener) {
        itemMoveListener = listener
    }

    override fun onRowMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(list, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        itemMoveListener?.onRowMove(fromPosition, toPosition)
    }

    override fun onDragFinished() {
        itemMoveListener?.onDragFinished()
    }

    override fun getItemViewType(position: Int): Int {
        // The first match wins, so a holder for a supertype that is registered before a holder for
        // its subtype also claims the subtype's elements.
        val index = items.indexOfFirst { dataClass(it).isInstance(list[position]) }
        check(index >= 0) { "No item registered for ${list[position].javaClass.name}" }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreViewHolder<Any> {
        val item = items[viewType]
        val view = LayoutInflater.from(parent.context).inflate(item.layoutId, parent, false)
        // The holder class needs a public constructor that takes a Map and a View, and it is
        // always given an empty map.
        @Suppress("UNCHECKED_CAST")
        return item.clazzViewHolder.getConstructor(Map::class.java, View::class.java)
            .newInstance(emptyMap<String, Any>(), view) as MoreViewHolder<Any>
    }

    override fun onBindViewHolder(holder: MoreViewHolder<Any>, position: Int) =
        onBindViewHolder(holder, position, emptyList())

    override fun onBindViewHolder(holder: MoreViewHolder<Any>, position: Int, payloads: List<Any>) {
        // The position is read at click time, so after drags the click reports the element's
        // current place.
        items[holder.itemViewType].clickListener?.let { listener ->
            holder.itemView.setOnClickListener { listener.onItemClick(it, holder.bindingAdapterPosition) }
        }
        holder.bindData(list[position], payloads)
    }

    override fun getItemCount(): Int = list.size

    private fun dataClass(item: RegisterItem): Class<*> {
        // Reads the type argument of the holder's direct superclass: GridImageViewHolder extends
        // MoreViewHolder<GridImage> and so gives GridImage, while a List<String> argument gives
        // List. A holder that does not directly extend MoreViewHolder with a type argument fails
        // this cast.
        val type = (item.clazzViewHolder.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        return (if (type is ParameterizedType) type.rawType else type) as Class<*>
    }
}
