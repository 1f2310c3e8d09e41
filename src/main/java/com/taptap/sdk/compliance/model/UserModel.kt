package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.extensions.generateSessionId

internal class UserModel(val userId: String, val accessToken: String) {
    val sessionId = generateSessionId()
    var ageLimit = -1
    var remainTime = 0

    fun isAdult() = ageLimit >= 18

    companion object {
        @Volatile
        private var currentUser: UserModel? = null

        fun getCurrentUser() = currentUser

        fun updateIdentifyState(state: IdentityVerifyState) {
            currentUser = UserModel(TapComplianceInternal.userId, state.accessToken)
        }

        fun unbindUser() {
            currentUser = null
        }
    }
}
