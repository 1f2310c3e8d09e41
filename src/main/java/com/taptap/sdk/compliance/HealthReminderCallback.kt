package com.taptap.sdk.compliance

fun interface HealthReminderCallback {
    fun onPositiveAction()
}
