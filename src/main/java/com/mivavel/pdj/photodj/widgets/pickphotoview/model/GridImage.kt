package com.mivavel.pdj.photodj.widgets.pickphotoview.model

/**
 * One photo of the grid: its file path, whether it is selected and the folder it is shown in.
 */
data class GridImage(var path: String, var select: Boolean, var dir: String)
