/*
 * A non-cancelable alert fragment for compliance reminders. Type 1002 uses the under-review title,
 * text and a refresh button from resources; every other type shows the given title and
 * description. The positive button calls the HealthReminderCallback, and the negative button only
 * closes the dialog. checkPaymentCallback passes type 1005 with a fixed positive label and no
 * callback, so that button just closes.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.R

internal class HealthReminderDialog(
        private val type: Int = 0,
        private val title: String = "",
        private val description: String = "",
        private val positiveActionText: String = "",
        private val negativeActionText: String = "",
        private val callback: HealthReminderCallback? = null
) : DialogFragment() {
    /**
     * Back presses and outside taps do not close it, so the player has to press a button.
     */
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val underReview = type == 1002 // 实名信息审核中: its own text
        // Each button closes the dialog after its listener runs, the default for AlertDialog
        // buttons.
        return AlertDialog.Builder(activity)
                .setTitle(if (underReview) getString(R.string.compliance_under_review_title) else title)
                .setMessage(if (underReview) getString(R.string.compliance_under_review_description) else description)
                .setPositiveButton(if (underReview) getString(R.string.compliance_refresh) else positiveActionText) { _, _ ->
                    callback?.onPositiveAction()
                }
                .setNegativeButton(negativeActionText, null)
                .create()
    }

    companion object {
        fun newInstance(
                type: Int,
                title: String = "",
                description: String = "",
                positiveActionText: String = "",
                negativeActionText: String = "",
                callback: HealthReminderCallback? = null
        ) = HealthReminderDialog(type, title, description, positiveActionText, negativeActionText, callback)
    }
}
