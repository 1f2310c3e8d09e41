/*
 * A non-cancelable prompt that offers quick verification when the player is signed in and manual
 * entry when enabled. Its negative button reads switch account or cancel according to
 * TapComplianceInternal.showSwitchAccount at creation time. Every button sends its press to one
 * listener, which tells them apart by which.
 */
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
        private val listener: DialogInterface.OnClickListener? = null
) : DialogFragment() {
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity).setTitle(R.string.compliance_auth_title)
        builder.setMessage(R.string.compliance_auth_message)
        // Without sign-in and manual entry, only the negative button remains.
        if (isLogin) builder.setPositiveButton(R.string.compliance_quick_verify, listener)
        if (manualEnable) builder.setNeutralButton(R.string.compliance_manual_verify, listener)
        val negative =
                if (TapComplianceInternal.showSwitchAccount) R.string.compliance_switch_account else R.string.compliance_cancel
        return builder.setNegativeButton(negative, listener).create()
    }

    companion object {
        fun newInstance(isLogin: Boolean, manualEnable: Boolean, callback: DialogInterface.OnClickListener) =
                TapAuthorizationDialog(isLogin, manualEnable, callback)
    }
}
