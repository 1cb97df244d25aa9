/*
 * Receives the current album list and chooses how a new album gets saved: above the limit it goes
 * through the subscription dialog, otherwise it is saved at once.
 */
package com.mivavel.pdj.photodj.activities

import com.mivavel.pdj.photodj.api.FileAPI
import com.mivavel.pdj.photodj.ui.NewPresentationDialogFragment
import com.mivavel.pdj.photodj.ui.albums.Album

import java.util.ArrayList

class AlbumCountCheck(private val activity:MainActivity,private val album:Album,private val dialog: NewPresentationDialogFragment):(ArrayList<Album>)->Unit {
    override fun invoke(albumList: ArrayList<Album>) {

        // Example: three albums open the subscription dialog, while two or fewer save straight
        // away.
        if (albumList.size > 2) {
            // SaveAlbumCallback saves only on a true answer but dismisses the dialog either way.
            activity.showSubscriptionDialog(SaveAlbumCallback(activity,album,dialog))
        } else {
            FileAPI.saveTextFile(activity,album, SelectAlbumsTabAndDismiss(activity,dialog))

        }
    }

}
