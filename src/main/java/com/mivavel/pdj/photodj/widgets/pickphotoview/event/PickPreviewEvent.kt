package com.mivavel.pdj.photodj.widgets.pickphotoview.event

/** The selection of the photo at path changed outside the grid. */
class PickPreviewEvent(val path: String)
