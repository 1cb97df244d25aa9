/*
 * A dialog in CustomDialogTheme with a transparent window. It is sized to full width once shown,
 * and its cancel button dismisses it.
 */
package com.mivavel.pdj.photodj.ui.subscription

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.databinding.FragmentSubscribedBinding

/**
 * Shown instead of the offer while an acknowledged subscription is active.
 */
class SubscribedDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only if it is called before the dialog is created, which is why it
        // runs in onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Clears the window's own background so that only the layout's background shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val binding = FragmentSubscribedBinding.inflate(inflater, container, false)
        binding.cancelButton.setOnClickListener { dismiss() }
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // After super.onStart the dialog is showing, so this size holds: full width, with the
        // height of the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
