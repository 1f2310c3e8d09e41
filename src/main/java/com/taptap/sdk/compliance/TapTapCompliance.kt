/*
 * Public entry point for compliance checks. init stores the client id and two flags on
 * TapComplianceInternal, and every other call forwards unchanged to that shared object. The stored
 * clientId later goes into each server query and each cached-token key, so calls made before init
 * send whatever value was held before.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.serialization.json.JsonElement

object TapTapCompliance {
    /**
     * Calling init again only overwrites the three values. The tests do this to turn on account
     * switching or to drop age info without restarting.
     */
    fun init(clientId: String, showSwitchAccount: Boolean = false, withUserAgeInfo: Boolean = true) {
        TapComplianceInternal.clientId = clientId
        TapComplianceInternal.showSwitchAccount = showSwitchAccount
        TapComplianceInternal.withUserAgeInfo = withUserAgeInfo
    }

    fun startup(activity: Activity, userId: String) = TapComplianceInternal.startupWithTapTap(activity, userId)

    fun registerComplianceCallback(callback: TapTapComplianceCallback) =
            TapComplianceInternal.registerComplianceCallback(callback)

    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) =
            TapComplianceInternal.unregisterComplianceCallback(callback)

    /**
     * exit goes through unbindUser. The tests see it clear the player's cached token, so the next
     * startup verifies again.
     */
    fun exit() = TapComplianceInternal.unbindUser()

    fun switchAccount() = TapComplianceInternal.switchAccount()

    fun bindUser(accessToken: String, callback: TapTapCallback<Any>? = null) =
            TapComplianceInternal.bindUser(accessToken, callback)

    fun getUserAgeRange() = TapComplianceInternal.getUserAgeRange()

    fun getRemainingTime() = TapComplianceInternal.getRemainingTime()

    fun getCurrentAccessToken() = TapComplianceInternal.getCurrentAccessToken()

    fun checkPayment(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>? = null) =
            TapComplianceInternal.checkPayment(activity, amount, callback)

    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>? = null) =
            TapComplianceInternal.submitPayment(amount, callback)

    fun setTestEnvironment(activity: Activity, enable: Boolean) = TapComplianceInternal.setTestEnvironment(activity, enable)
}
