/*
 * Shortcuts that read strings, colors and drawables from resources by id.
 */
package com.mivavel.pdj.photodj.widgets.pickphotoview.extensions

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

fun string(context: Context, id: Int): String = context.getString(id)

fun color(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

/**
 * mutate gives this drawable its own state, so tinting it leaves other drawables of the same
 * resource unchanged.
 */
fun drawable(context: Context, id: Int): Drawable = ContextCompat.getDrawable(context, id)!!.mutate()

/** The color at half opacity, as disabled controls show it. */
fun alphaColor(context: Context, color: Int): Int = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color))
