package com.taptap.sdk.compliance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.internal.TapComplianceInternal

internal class TapAuthorizationDialog(
        private val isLogin: Boolean = false,
        private val manualEnable: Boolean = false,
        private val callback: Callback? = null
) : DialogFragment() {
    interface Callback {
        fun onQuickVerify()

        fun onManualVerify()

        fun onCancel()

        fun onSwitchAccount()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
                AlertDialog.Builder(activity)
                        .setTitle(R.string.compliance_auth_title)
                        .setMessage(R.string.compliance_auth_message)
        if (isLogin) builder.setPositiveButton(R.string.compliance_quick_verify) { _, _ -> callback?.onQuickVerify() }
        if (manualEnable) builder.setNeutralButton(R.string.compliance_manual_verify) { _, _ -> callback?.onManualVerify() }
        if (TapComplianceInternal.showSwitchAccount) {
            builder.setNegativeButton(R.string.compliance_switch_account) { _, _ -> callback?.onSwitchAccount() }
        } else {
            builder.setNegativeButton(R.string.compliance_cancel) { _, _ -> callback?.onCancel() }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        callback?.onCancel()
    }

    companion object {
        fun newInstance(isLogin: Boolean, manualEnable: Boolean, callback: Callback) =
                TapAuthorizationDialog(isLogin, manualEnable, callback)
    }
}
