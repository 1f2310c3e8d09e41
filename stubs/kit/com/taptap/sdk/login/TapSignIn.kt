// Stand-in for sign-in: the host sets the signed-in account's token and expiry.
package com.taptap.sdk.login

object TapSignIn {
    var token: String? = null
    var expiresAt = 0L
}
