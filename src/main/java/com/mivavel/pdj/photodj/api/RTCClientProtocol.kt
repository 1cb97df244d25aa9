/*
 * Callbacks through which RTCClient hands out its offer, ICE candidates, connection events,
 * received image bytes and negative error codes.
 */
package com.mivavel.pdj.photodj.api

interface RTCClientProtocol {
    fun onICECandidateReady(candidate: String)
    fun onOfferReady(offer: String, onSent : (Boolean) -> Unit)
    fun onImageDataReady(bytes: ByteArray, fileType: String)
    fun onConnected()
    fun onDisconnected()
    fun showProgress()
    fun onNegotiatingError(error: Int)
}
