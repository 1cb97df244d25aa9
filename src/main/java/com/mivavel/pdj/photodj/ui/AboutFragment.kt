/*
 * Shows an about text built from an HTML string resource, plus a button that opens an email
 * chooser. The message is prefilled with the app and device versions. On each click the listener
 * reads the installed version name and code for the subject. It builds the body from
 * getDeviceName, which uses capitalize to tidy the manufacturer or model name.
 */
package com.mivavel.pdj.photodj.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.mivavel.pdj.photodj.R

class AboutFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The one-argument Html.fromHtml is deprecated on newer API levels; the suppression lets
        // this single call serve every level.
        @Suppress("DEPRECATION")
        val htmlAsSpanned = Html.fromHtml(getString(R.string.about_line1))
        requireView().findViewById<TextView>(R.id.aboutTextView).text = htmlAsSpanned
        requireView().findViewById<Button>(R.id.buttonEmail).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Package info is read at click time, so the subject reflects the version
                // installed at that moment.
                val pInfo: PackageInfo =
                    requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
                // Gives text such as "Model (11) API-30": device name, release string, then SDK
                // level.
                val systemVersion = "${getDeviceName()} (${Build.VERSION.RELEASE}) API-${Build.VERSION.SDK_INT}"
                val appVersion = "PhotoDj v${pInfo.versionName} (${pInfo.versionCode})"

                // The leading blank lines leave room above the signature for the user's own
                // message.
                val aEmailBody = "\n\n\nsent from android,\n$systemVersion"
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@app.example"))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, appVersion)
                emailIntent.putExtra(Intent.EXTRA_TEXT, aEmailBody)
                // The message/rfc822 type limits the chooser to apps that handle email.
                emailIntent.type = "message/rfc822"
                startActivity(Intent.createChooser(emailIntent, "Send Email using:"))
            }
        })
    }

    // function to get device name
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // A model that already starts with the manufacturer is used alone, so the name is not
        // repeated. For example, manufacturer "abc" with model "abc 7" gives "Abc 7", while model
        // "Z9" gives "Abc Z9".
        return if (model.startsWith(manufacturer)) capitalize(model) else capitalize(manufacturer) + " " + model
    }

    /**
     * Upper-cases only the first character and returns an empty string for null or empty input. A
     * string that already starts in upper case is returned unchanged.
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

}
