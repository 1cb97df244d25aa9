package com.mivavel.pdj.photodj.activities

import kotlinx.coroutines.CoroutineScope

/**
 * Runs on the UI thread once the photo at pos is compressed: a connected RTC viewer is told it is
 * ready. The HTTP viewer fetches it with its next GET /photo.
 */
class PreparePhotoUi(private val activity: SelectedPhotosActivity, private val pos: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (activity.rtcServer?.connected() == true) {
            activity.sendImage(pos)
        }
    }
}
