/*
 * Save completion that, only on success, moves navigation to the albums item, records tab 1 and
 * dismisses the dialog. On failure the dialog stays open.
 */
package com.mivavel.pdj.photodj.activities

import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.ui.NewPresentationDialogFragment

class SelectAlbumsTabAndDismiss(private val activity:MainActivity,private val dialog:NewPresentationDialogFragment):(Boolean)->Unit {
    override fun invoke(it: Boolean) {

        if(it) {
            activity.navigation.selectedItemId = R.id.navigation_albums
            activity.selectedTab = 1
            dialog.dismiss()
        }

    }
}
