/*
 * Shows a dialog where the user names a new album, starts presenting photos or cancels. Views are
 * bound in onCreateView and their click handlers are set in onViewCreated, so that order must
 * hold. Each button that acts calls the delegate, when one is set, and then dismisses the dialog.
 */
package com.mivavel.pdj.photodj.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.mivavel.pdj.photodj.R

class NewPresentationDialogFragment : DialogFragment() {


    private lateinit var createAlbumButton: Button
    private lateinit var nameEditText: EditText
    private lateinit var cancelButton: Button
    private lateinit var presentButton: Button
    /**
     * Set by the host. When it is null, the buttons still dismiss but nothing is reported.
     */
    var delegate: NewPresentationDialogContract? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_presentation, container, false)
        // Clears the window background so the layout's own background shows through.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        createAlbumButton=view.findViewById(R.id.createAlbumButton)
        presentButton=view.findViewById(R.id.presentButton)
        cancelButton=view.findViewById(R.id.cancelButton)
        nameEditText=view.findViewById(R.id.nameEditText)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createAlbumButton.setOnClickListener {
            val value = nameEditText.text.toString()
            // An empty name leaves the dialog open. A name of only spaces counts as non-empty.
            if (value.isNotEmpty()) {
                delegate?.createNewAlbumWithName(value)
                dismiss()
            }
        }
        cancelButton.setOnClickListener { dismiss() }
        presentButton.setOnClickListener {
            delegate?.presentPhotos()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs once the dialog window exists and makes it full width with height fitted to the
        // content.
        dialog?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
    }
}
