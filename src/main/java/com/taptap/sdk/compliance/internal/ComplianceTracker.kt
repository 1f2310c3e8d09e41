/*
 * Writes compliance flow events as single info log lines; each public method tags its event with
 * start, success, cancel or fail.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.TapLogger

internal object ComplianceTracker {
    fun trackStart(action: String, sessionId: String) = track(action, "start", sessionId)

    fun trackSuccess(action: String, sessionId: String, extras: Map<String, Any?>) =
            track(action, "success", sessionId, extras)

    fun trackCancel(action: String, sessionId: String, extras: Map<String, Any?>) = track(action, "cancel", sessionId, extras)

    fun trackFail(action: String, sessionId: String, extras: Map<String, Any?>, code: Int, message: String) =
            track(action, "fail", sessionId, extras, code, message)

    /**
     * Joins all arguments with spaces, so extras maps and codes appear in their toString form.
     */
    private fun track(vararg event: Any) = TapLogger.logi("ComplianceTracker", event.joinToString(" "))
}
