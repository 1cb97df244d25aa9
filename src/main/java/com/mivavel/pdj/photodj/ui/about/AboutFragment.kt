/*
 * Shows an about screen with text rendered from an HTML string resource and two buttons. One
 * button opens an email chooser prefilled with the app version and device details; the other asks
 * the hosting activity to show its subscription dialog. onCreateView inflates the layout, and
 * onViewCreated then looks up the views, so the lateinit fields can only be used from that point
 * on. The deviceName property and the capitalize helper build the device label used in the email
 * body.
 */
package com.mivavel.pdj.photodj.ui.about

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.ui.BaseFragment

class AboutFragment : BaseFragment() {

    private lateinit var aboutTextView: TextView
    private lateinit var buttonEmail: Button
    private lateinit var buttonSubscription: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        aboutTextView = view.findViewById(R.id.aboutTextView)
        buttonEmail = view.findViewById(R.id.buttonEmail)
        buttonSubscription = view.findViewById(R.id.buttonSubscription)

        // Html.fromHtml turns the markup inside the string resource into styled text.
        aboutTextView.text = Html.fromHtml(getString(R.string.about_line1))

        buttonEmail.setOnClickListener {
            // Package info fetched with flags 0 supplies the versionName and versionCode used in
            // the subject line.
            val pkg = requireActivity().packageManager.getPackageInfo(
                requireActivity().packageName,
                0
            )
            // Example: manufacturer "samsung" with model "SM-G991B" on Android 13 gives "Samsung
            // SM-G991B (13) API-33".
            val deviceInfo = "${deviceName} (${Build.VERSION.RELEASE})" + " API-" + Build.VERSION.SDK_INT
            val AppInfo = "PhotoDj App (Photos Slideshow on Smart TV) v" + pkg.versionName + " (" + pkg.versionCode + ")"

            val body = "\n\n\n" + "sent from android,\n" + deviceInfo

            val intent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, AppInfo)
                putExtra(Intent.EXTRA_TEXT, body)
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                type = "message/rfc822"
            }
            startActivity(Intent.createChooser(intent, "Send Email using:"))
        }

        // The as? cast yields null when the host is not MainActivity, and in that case the click
        // does nothing.
        buttonSubscription.setOnClickListener {
            (activity as? MainActivity)?.showSubscriptionDialog {
                // O resultado do dialog é ignorado aqui
            }
        }
    }

    /**
     * startsWith is case-sensitive, so model "Pixel 7" from "Google" becomes "Google Pixel 7",
     * while a model that already begins with the manufacturer name is only capitalized.
     */
    private val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.startsWith(manufacturer)) {
                capitalize(model)
            } else capitalize(manufacturer) + " " + model
        }

    /**
     * Only the first character is uppercased, and the rest is kept as is. Null or empty input
     * returns "", and a string that already starts uppercase is returned unchanged.
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first) + s.substring(1)
        }
    }
}
