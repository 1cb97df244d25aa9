/*
 * Shows a full-width subscription dialog that passes monthly, yearly and cancel taps to an
 * optional delegate and opens the policy and terms pages through ACTION_VIEW intents. Views are
 * looked up in onCreateView, listeners and price texts are set in onViewCreated, and the window
 * width is set in onStart. Prices come from the host MainActivity's products map, keyed by its
 * skuList. If the host is another activity or either product is missing, the layout's default
 * button and hint texts stay.
 */
package com.mivavel.pdj.photodj.ui.subscription

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.activities.MainActivity

class SubscriptionDialogFragment : DialogFragment() {

    private lateinit var monthlyButton: Button
    private lateinit var yearlyButton: Button
    private lateinit var cancelButton: Button
    /**
     * When this is null, the three buttons do nothing. The dialog never dismisses itself, so
     * closing it is left to the delegate.
     */
    var delegate: SubscriptionDialogContract? = null
    private lateinit var hintTextView: TextView
    private lateinit var policyTextView: TextView
    private lateinit var termsTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_subscription, container, false)

        // A transparent window background lets the layout's own background and shape show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        monthlyButton = view.findViewById(R.id.monthlyButton)
        yearlyButton = view.findViewById(R.id.yearlyButton)
        cancelButton = view.findViewById(R.id.cancelButton)
        hintTextView = view.findViewById(R.id.hintTextView)
        policyTextView = view.findViewById(R.id.policyTextView)
        termsTextView = view.findViewById(R.id.termsTextView)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        yearlyButton.setOnClickListener {
            delegate?.yearly()
        }

        cancelButton.setOnClickListener {
            delegate?.cancel()
        }

        monthlyButton.setOnClickListener {
            delegate?.monthly()
        }

        // OR-ing in the underline flag keeps any paint flags already set.
        policyTextView.paintFlags = policyTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        policyTextView.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://app.example/privacy-policy")
            startActivity(intent)
        }

        termsTextView.paintFlags = termsTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        termsTextView.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://app.example/terms-of-use")
            startActivity(intent)
        }

        val mainActivity = activity as? MainActivity
            ?: return

        // skuList index 0 is read as monthly and index 1 as yearly, so skuList needs at least two
        // entries.
        val monthlyProd = mainActivity.products[mainActivity.skuList[0]]
        val yearlyProd = mainActivity.products[mainActivity.skuList[1]]

        if (monthlyProd == null || yearlyProd == null)
            return

        monthlyButton.text = "Monthly (" + monthlyProd.totalPrice + ")"
        yearlyButton.text = "Yearly (" + yearlyProd.totalPrice + ")"

        // For example, a monthly unitPrice of 4.99 and a yearly unitPrice of 39.99 give 59.88 −
        // 39.99 = 19.89. The text is formatted with the default locale, so the decimal separator
        // can be a comma.
        val saves: String = String.format("%.2f", monthlyProd.unitPrice * 12 - yearlyProd.unitPrice)

        // The monthly product's currency symbol is used for the whole saving.
        hintTextView.text = "You save " + monthlyProd.currencySymbol + " " + saves + " a year with yearly subscription!"
    }

    override fun onStart() {
        super.onStart()
        // This runs after the dialog window exists, stretching it to the screen width while its
        // height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
