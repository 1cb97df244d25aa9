/*
 * String callback that ignores its argument and dismisses the activity's progress HUD.
 */
package com.mivavel.pdj.photodj.activities

class ProgressDismissCallback(private val activity:MainActivity):(String)->Unit {
    override fun invoke(it: String) {
        activity.progressHUD.dismiss()
    }
}
