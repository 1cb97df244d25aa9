// Stand-in for the KProgressHUD library (not served here): a plain dialog with a spinner and a label.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(private val context: Context?) {
    enum class Style { SPIN_INDETERMINATE }

    private var label: String? = null
    private var cancellable = false
    private var dimAmount = 0f
    private var dialog: Dialog? = null

    /**
     * The style is ignored in this stub, unlike KProgressHUD, which builds its indicator view from
     * it.
     */
    fun setStyle(style: Style) = this

    fun setLabel(label: String?) = apply { this.label = label }

    fun setCancellable(cancellable: Boolean) = apply { this.cancellable = cancellable }

    /**
     * The speed is ignored here, unlike KProgressHUD, which scales the spinner animation by it.
     */
    fun setAnimationSpeed(scale: Int) = this

    fun setDimAmount(dimAmount: Float) = apply { this.dimAmount = dimAmount }

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun show(): KProgressHUD {
        if (context == null || isShowing()) return this
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(TextView(context).apply { text = label })
        }
        dialog = Dialog(context).apply {
            setContentView(content)
            setCancelable(cancellable)
            window?.setDimAmount(dimAmount)
            show()
        }
        return this
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context?) = KProgressHUD(context)
    }
}
