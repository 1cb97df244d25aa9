/*
 * Suspend step that, when camera permission is granted, initialises and shows the toolbar and then
 * calls getData. Otherwise it does nothing.
 */
package com.mivavel.pdj.photodj.activities

import kotlinx.coroutines.CoroutineScope

class CameraStartupAction(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (activity.isCameraPermissionGranted(activity)) {
            activity.initToolbar()
            activity.hideOrShowToolbar(true)
            activity.getData()
        }
    }
}
