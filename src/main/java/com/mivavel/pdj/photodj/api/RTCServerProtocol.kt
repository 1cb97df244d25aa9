/*
 * Callbacks through which RTCServer hands its answer, candidates, state changes and errors to its
 * owner and obtains the photo to send.
 */
package com.mivavel.pdj.photodj.api

import org.json.JSONException

interface RTCServerProtocol {
    fun onICECandidateReady(candidate: String)
    @Throws(JSONException::class)
    fun onAnswerReady(answer: String, onSent: (Boolean) -> Unit)
    fun onConnected()
    fun onImageSent()
    fun getCurrentPhoto() : ImageMetaData
    fun onNegotiatingError(error: Int)
    fun onDisconnected()
    fun showProgress()
}
