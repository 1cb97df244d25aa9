/*
 * Collects a title, a message and at most one positive and one negative button as fields, and
 * build turns them into an AppCompat AlertDialog. A second button call overwrites the earlier
 * label and action.
 */
package com.mivavel.tools

import android.content.Context
import androidx.appcompat.app.AlertDialog

class AlertDialogBuilder(val context: Context) {

    var title: CharSequence? = null

    var message: CharSequence? = null

    private var positiveButtonLabel: CharSequence? = null
    private var positiveButtonAction: (() -> Unit)? = null

    private var negativeButtonLabel: CharSequence? = null
    private var negativeButtonAction: (() -> Unit)? = null

    fun positiveButton(text: CharSequence, action: (() -> Unit)? = null) {
        positiveButtonLabel = text
        positiveButtonAction = action
    }

    fun negativeButton(text: CharSequence, action: (() -> Unit)? = null) {
        negativeButtonLabel = text
        negativeButtonAction = action
    }

    fun build(): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)

        // A button is added only if its label was set; with a null action, a click runs nothing of
        // its own.
        positiveButtonLabel?.let {
            // The action field is read at click time, so a later positiveButton call changes what
            // an already built dialog runs.
            builder.setPositiveButton(it) { _, _ -> positiveButtonAction?.invoke() }
        }

        negativeButtonLabel?.let {
            builder.setNegativeButton(it) { _, _ -> negativeButtonAction?.invoke() }
        }

        return builder.create()
    }
}
