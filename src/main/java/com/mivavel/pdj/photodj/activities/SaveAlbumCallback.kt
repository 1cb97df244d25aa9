/*
 * Handles the subscription dialog's answer. On true it saves the album as a text file and then
 * selects the albums tab; on either answer it dismisses the presentation dialog.
 */
package com.mivavel.pdj.photodj.activities

import com.mivavel.pdj.photodj.api.FileAPI
import com.mivavel.pdj.photodj.ui.NewPresentationDialogFragment
import com.mivavel.pdj.photodj.ui.albums.Album

class SaveAlbumCallback(private val activity:MainActivity,private val album:Album,private val dialog:NewPresentationDialogFragment):(Boolean)->Unit {
    override fun invoke(value: Boolean) {

        if(value) {
            FileAPI.saveTextFile(activity, album, AlbumsTabSelector(activity))
        }
        dialog.dismiss()
    }
}
