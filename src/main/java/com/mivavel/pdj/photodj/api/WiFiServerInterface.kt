/*
 * Lets the HTTP server fetch the current photo and report that it was sent.
 */
package com.mivavel.pdj.photodj.api

interface WiFiServerInterface{
    fun getCurrentPhoto() : ImageMetaData
    fun photoSent()
}
