package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.TapLogger

internal object ComplianceTracker {
    fun trackStart(action: String, sessionId: String) = track(action, "start", sessionId, emptyMap())

    fun trackSuccess(action: String, sessionId: String, extras: Map<String, Any?>) =
            track(action, "success", sessionId, extras)

    fun trackCancel(action: String, sessionId: String, extras: Map<String, Any?>) =
            track(action, "cancel", sessionId, extras)

    fun trackFail(action: String, sessionId: String, extras: Map<String, Any?>, code: Int, message: String) =
            track(action, "fail", sessionId, extras + mapOf("error_code" to code, "error_msg" to message))

    private fun track(action: String, event: String, sessionId: String, extras: Map<String, Any?>) =
            TapLogger.logi("ComplianceTracker", "$action $event: session_id=$sessionId $extras")
}
