/*
 * Inflates the help_row layout into this view and passes plain text, styled text or gravity
 * settings to the single TextView inside it.
 */
package com.mivavel.pdj.photodj.widgets

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mivavel.pdj.photodj.R

class HelpRow : LinearLayout {
    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.help_row,this,true)
        // The lookup works because inflation attached the layout to this view, and the val must be
        // assigned here because it has no initializer.
        helpRowText = findViewById<TextView>(R.id.helpRowText)
    }

    private val helpRowText : TextView

    fun setText(text: Spanned) {
        helpRowText.text = text
    }

    fun setText(text: String) {
        helpRowText.text = text
    }

    fun setTextGravity(gravity: Int) {
        helpRowText.gravity = gravity
    }


}
