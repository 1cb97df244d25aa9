package com.mellarix.library.link

import com.mellarix.library.MoreViewHolder
import com.mellarix.library.action.MoreClickListener

/** A view type: its layout, the holder that binds it and an optional click listener. */
class RegisterItem(
    val layoutId: Int,
    val clazzViewHolder: Class<out MoreViewHolder<*>>,
    val clickListener: MoreClickListener? = null
)
