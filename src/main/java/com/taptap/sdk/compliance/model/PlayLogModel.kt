package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.api.ComplianceHttp
import com.taptap.sdk.compliance.api.int
import com.taptap.sdk.compliance.api.text
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.kit.internal.callback.TapTapCallback

internal object PlayLogModel {
    fun getSessionId() = UserModel.getCurrentUser()?.sessionId ?: ""

    // Reports the seconds played since the last call and answers the time left today.
    fun checkUserState(callback: TapTapCallback<CheckPlayResult>, played: Int = 0) =
            ComplianceHttp.get("user", mapOf("played" to played), callback) {
                CheckPlayResult(it.int("remain_time"), it.text("title"), it.text("description"))
            }
}
