package com.mivavel.pdj.photodj.widgets.pickphotoview.event

/** The photos of the folder dirName are ready to show. */
class PickFinishEvent(val dirName: String)
