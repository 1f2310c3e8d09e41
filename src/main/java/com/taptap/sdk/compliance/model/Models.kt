/*
 * Keeps the bound player in one process-wide UserModel, reports play time to the server's user
 * path and reads the sign-in token state. updateIdentifyState replaces the current user with a
 * fresh instance, so ageLimit resets to -1, remainTime resets to 0 and a new session id is
 * generated. unbindUser clears it.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.api.ComplianceHttp
import com.taptap.sdk.compliance.api.int
import com.taptap.sdk.compliance.api.text
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.login.TapSignIn

internal class UserModel(val userId: String, val accessToken: String) {
    val sessionId = generateSessionId()
    var ageLimit = -1
    var remainTime = 0

    /**
     * The default -1, and 0 from a missing age_limit, both count as not adult.
     */
    fun isAdult() = ageLimit >= 18

    companion object {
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

internal object PlayLogModel {
    /**
     * Empty while no user is bound.
     */
    fun getSessionId() = UserModel.getCurrentUser()?.sessionId ?: ""

    // Reports seconds played; answers the time left today.
    fun checkUserState(callback: TapTapCallback<CheckPlayResult>, played: Int = 0) =
            ComplianceHttp.get("user", callback, "played" to played) {
                CheckPlayResult(it.int("remain_time"), it.text("title"), it.text("description"))
            }
}

internal object TapLoginModel {
    fun isTapLoggedIn() = TapSignIn.token != null

    // True when the signed-in token is past its expiry.
    fun checkAccessTokenLocally() = TapSignIn.expiresAt <= System.currentTimeMillis()
}
