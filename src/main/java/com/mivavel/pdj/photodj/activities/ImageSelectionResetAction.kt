/*
 * Shows the progress HUD, clears the selections and deselects the grid images.
 * ProgressDismissCallback hides the HUD once deselection reports back.
 */
package com.mivavel.pdj.photodj.activities

class ImageSelectionResetAction(private val activity:MainActivity):()->Unit {
    override fun invoke() {
        activity.progressHUD.show()
        activity.selectImages.clear()
        activity.gridFragment.deselectAllImages(ProgressDismissCallback(activity))
        activity.sure()
    }
}
