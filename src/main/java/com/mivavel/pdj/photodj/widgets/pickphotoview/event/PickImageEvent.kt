package com.mivavel.pdj.photodj.widgets.pickphotoview.event

/** The selection changed. */
class PickImageEvent
