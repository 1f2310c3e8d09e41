package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.Toast

internal object ComplianceUIHelper {
    private var loading: Dialog? = null

    fun showLoading(activity: Activity) {
        hideLoading()
        loading =
                Dialog(activity).apply {
                    setContentView(ProgressBar(activity))
                    setCancelable(false)
                    show()
                }
    }

    fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    fun showToast(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }
}
