/*
 * Value holders that the API and model layers build from server JSON and pass along the flow.
 */
package com.taptap.sdk.compliance.bean

data class IdentityVerifyState(val verifyState: String, val accessToken: String)

data class CheckPlayResult(val remainTime: Int, val title: String, val description: String)

data class CheckPaymentResult(val status: Boolean, val title: String, val description: String)

data class RealNameConfig(val manualAuthEnable: Boolean)
