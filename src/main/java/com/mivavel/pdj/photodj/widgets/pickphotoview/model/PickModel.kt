package com.mivavel.pdj.photodj.widgets.pickphotoview.model

/**
 * Options of the photo picker. Colors are resource ids.
 */
class PickModel {
    var pickPhotoSize = 9
    var spanCount = 4
    var isShowCamera = false
    var isShowGif = false
    var showVideo = false
    var isClickSelectable = false
    var lightStatusBar = false
    var toolbarColor = 0
    var statusBarColor = 0
    var toolbarTextColor = 0
    var selectIconColor = 0
}
