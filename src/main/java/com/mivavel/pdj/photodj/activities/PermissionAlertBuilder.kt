/*
 * Configures an alert with the PhotoDj title and an Ok button that does nothing.
 */
package com.mivavel.pdj.photodj.activities

import com.mivavel.tools.AlertDialogBuilder

object PermissionAlertBuilder:(AlertDialogBuilder)->Unit {
    override fun invoke(alert: AlertDialogBuilder) {
        alert.title = "PhotoDj"
        alert.positiveButton("Ok", AcknowledgeAction)
    }
}
