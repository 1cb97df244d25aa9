/*
 * An item identified by `localId` that can be marked as selected.
 */
package com.mivavel.pdj.photodj.ui.albums

data class Slide(
        val localId: String,
        val name: String = "",
        val details: String = "",
        var selected: Boolean = false
)
