package com.mivavel.pdj.photodj.activities

import com.mivavel.pdj.photodj.api.ImageMetaData
import com.mivavel.pdj.photodj.api.RTCServerProtocol
import timber.log.Timber

/**
 * Hands the RTC server's calls to the activity: its answer and candidate go to the event server,
 * and once connected the current photo is prepared for the viewer.
 */
class RtcServerProtocolHandler(private val activity: SelectedPhotosActivity) : RTCServerProtocol {
    override fun onICECandidateReady(candidate: String) {
        activity.requestRTCSessionWithIce(candidate) { Timber.d("ICE candidate sent=>$it") }
    }

    override fun onAnswerReady(answer: String, onSent: (Boolean) -> Unit) {
        activity.requestRTCSessionWithAnswer(answer, onSent)
    }

    override fun onConnected() {
        activity.runOnUiThread { activity.preparePhoto(activity.viewPager.currentItem) }
    }

    override fun onImageSent() {
        activity.photoSent()
    }

    override fun getCurrentPhoto(): ImageMetaData = activity.getCurrentPhoto()

    override fun onNegotiatingError(error: Int) {
        Timber.d("RTC negotiating error=>$error")
    }

    override fun onDisconnected() {
        Timber.d("RTC disconnected")
    }

    override fun showProgress() {
        activity.runOnUiThread { activity.showHUDProgress() }
    }
}
