/*
 * A non-cancelable form for name and ID number that submits straight to the manual-verify path and
 * is itself that request's callback. A success closes the form and passes the state to the caller.
 * Cancel reports a failure with the message cancelled, so the caller sees it like any other
 * failure.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.callback.TapTapCallback

internal class RealNameVerifyDialog(
        private val userId: String = "",
        private val callback: TapTapCallback<IdentityVerifyState>? = null
) : DialogFragment(), TapTapCallback<IdentityVerifyState> {
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val name = EditText(activity)
        name.setHint(R.string.compliance_name_hint)
        val idCard = EditText(activity)
        idCard.setHint(R.string.compliance_id_card_hint)
        val fields = LinearLayout(activity)
        fields.orientation = LinearLayout.VERTICAL
        fields.addView(name)
        fields.addView(idCard)
        val dialog =
                AlertDialog.Builder(activity)
                        .setTitle(R.string.compliance_auth_title)
                        .setView(fields)
                        .setPositiveButton(R.string.compliance_submit, null)
                        .setNegativeButton(R.string.compliance_cancel) { _, _ -> callback?.onFail(Exception("cancelled")) }
                        .create()
        // The dialog stays open until the server accepts the entry.
        dialog.setOnShowListener {
            // The submit listener is replaced after the dialog shows because a builder-set button
            // listener closes the dialog on every click.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Blank means empty or whitespace only; both values are trimmed before sending.
                if (name.text.isBlank() || idCard.text.isBlank()) {
                    ComplianceUIHelper.showToast(activity, R.string.compliance_realname_empty)
                } else {
                    IdentityVerifyApi.submitManualVerify(userId, "${name.text}".trim(), "${idCard.text}".trim(), this)
                }
            }
        }
        return dialog
    }

    override fun onSuccess(result: IdentityVerifyState) {
        // The form closes before the caller hears the result, so any dialog the next step opens is
        // not covered by it.
        dismiss()
        callback?.onSuccess(result)
    }

    // The server's refusal is shown, and the dialog stays.
    override fun onFail(exception: Exception) = Toast.makeText(activity, exception.message, Toast.LENGTH_SHORT).show()

    companion object {
        fun newInstance(userId: String, callback: TapTapCallback<IdentityVerifyState>) =
                RealNameVerifyDialog(userId, callback)
    }
}
