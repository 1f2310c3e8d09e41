/*
 * Listener shapes for compliance result codes and reminder-dialog buttons.
 */
package com.taptap.sdk.compliance

fun interface TapTapComplianceCallback {
    fun onCallback(code: Int, extra: Map<String, Any?>)
}

fun interface HealthReminderCallback {
    fun onPositiveAction()
}
