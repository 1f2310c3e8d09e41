// Stand-in for the sign-in module: the host sets the signed-in account's token and its expiry.
package com.taptap.sdk.login

object TapSignIn {
    var token: String? = null
    var expiresAt = 0L
}
