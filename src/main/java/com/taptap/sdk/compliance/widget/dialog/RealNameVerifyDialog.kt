package com.taptap.sdk.compliance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.text.InputFilter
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
) : DialogFragment() {
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fields = LinearLayout(activity)
        fields.orientation = LinearLayout.VERTICAL
        val name = EditText(activity)
        name.setHint(R.string.compliance_name_hint)
        fields.addView(name)
        val idCard = EditText(activity)
        idCard.setHint(R.string.compliance_id_card_hint)
        idCard.filters = arrayOf(InputFilter.LengthFilter(18))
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
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                submit(name.text.trim().toString(), idCard.text.trim().toString())
            }
        }
        return dialog
    }

    private fun submit(name: String, idCard: String) {
        if (name.isEmpty() || idCard.isEmpty()) {
            return ComplianceUIHelper.showToast(activity, R.string.compliance_realname_empty)
        }
        val answer =
                object : TapTapCallback<IdentityVerifyState> {
                    override fun onSuccess(result: IdentityVerifyState) {
                        dismiss()
                        callback?.onSuccess(result)
                    }

                    override fun onFail(exception: Exception) {
                        Toast.makeText(activity, exception.message, Toast.LENGTH_SHORT).show()
                    }
                }
        IdentityVerifyApi.submitManualVerify(userId, name, idCard, answer)
    }

    companion object {
        fun newInstance(userId: String, callback: TapTapCallback<IdentityVerifyState>) =
                RealNameVerifyDialog(userId, callback)
    }
}
