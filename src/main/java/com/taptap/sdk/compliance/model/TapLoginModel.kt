package com.taptap.sdk.compliance.model

import com.taptap.sdk.login.TapSignIn

internal object TapLoginModel {
    fun isTapLoggedIn() = TapSignIn.token != null

    // True when the signed-in token fails the local check: it is past its expiry.
    fun checkAccessTokenLocally() = TapSignIn.expiresAt <= System.currentTimeMillis()
}
