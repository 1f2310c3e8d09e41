/*
 * Shows one blocking, non-cancelable spinner at a time and short toasts from string resources.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast

internal object ComplianceUIHelper {
    private var loading: ProgressDialog? = null

    fun showLoading(activity: Activity) {
        // Any earlier spinner is dismissed first, so only one stays on screen.
        hideLoading()
        loading = ProgressDialog.show(activity, null, null, true, false)
    }

    fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    fun showToast(context: Context, resId: Int) = Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
}
