/*
 * Creates an AlertDialogBuilder for a Context, presets its message and runs the caller's block on
 * it; a dialog exists only once build is called.
 */
package com.mivavel.tools

import android.content.Context

fun Context.alert(message: CharSequence, dialogBuilderActions: AlertDialogBuilder.() -> Unit): AlertDialogBuilder {
    val builder = AlertDialogBuilder(this)
    builder.message = message
    // Runs after the message is set, so the block may replace it.
    builder.dialogBuilderActions()
    return builder
}

/**
 * The same builder for callers that pass the context first.
 */
@JvmName("alertFor")
fun alert(context: Context, message: CharSequence, dialogBuilderActions: AlertDialogBuilder.() -> Unit): AlertDialogBuilder =
    context.alert(message, dialogBuilderActions)
