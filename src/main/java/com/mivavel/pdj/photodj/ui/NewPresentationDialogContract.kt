/*
 * Callbacks that the new-presentation dialog sends to its host.
 */
package com.mivavel.pdj.photodj.ui

interface NewPresentationDialogContract {
    fun createNewAlbumWithName(name: String)
    fun presentRemote(name: String)
    fun presentPhotos()
}
