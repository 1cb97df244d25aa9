package com.mivavel.tools

import android.content.Context

/**
 * Returns the builder unbuilt; the block may still override message.
 */
fun Context.alert(message: CharSequence, dialogBuilderActions: AlertDialogBuilder.() -> Unit): AlertDialogBuilder {
    val builder = AlertDialogBuilder(this)
    builder.message = message
    builder.dialogBuilderActions()
    return builder
}
