package com.mivavel.pdj.photodj.widgets.pickphotoview.util

object PickConfig {
    const val PICK_GIRD = 0
    const val PICK_LIST = 1

    const val INTENT_IMG_LIST_SELECT = "intent_img_list_select"

    // request and result codes
    const val PICK_PHOTO_DATA = 0x5521
    const val PREVIEW_PHOTO_DATA = 0x5522
    const val CAMERA_PHOTO_DATA = 0x5523

    /** Gap between grid cells, in dp. */
    const val ITEM_SPACE = 4
    /** Pixels one scroll step may move before image loading pauses. */
    const val SCROLL_THRESHOLD = 30

    /** Name of the group that holds every photo; the toolbar's first title (pick_all_photo). */
    const val ALL_PHOTOS = "All photos"
}
