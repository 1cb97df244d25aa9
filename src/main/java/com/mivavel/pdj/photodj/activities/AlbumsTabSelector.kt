/*
 * Callback that, on true, switches navigation to the albums item and records tab index 1.
 */
package com.mivavel.pdj.photodj.activities

import com.mivavel.pdj.photodj.R

class AlbumsTabSelector(private val activity:MainActivity):(Boolean)->Unit {
    override fun invoke(it: Boolean) {
        if(it) {
            activity.navigation.selectedItemId = R.id.navigation_albums
            activity.selectedTab = 1
        }
    }
}
