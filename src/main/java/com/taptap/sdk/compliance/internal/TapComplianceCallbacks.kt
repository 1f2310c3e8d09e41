package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.api.bool
import com.taptap.sdk.compliance.api.int
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// The callbacks through which each step of TapComplianceInternal's flow hands on to the next.

internal fun TapComplianceInternal.logInfo(message: String) = TapLogger.logi("TapComplianceLog", message)

private fun TapComplianceInternal.networkError(exception: Exception, callback: TapTapCallback<*>? = null) {
    notifyMessageInternal(1200, mapOf("description" to exception.message))
    callback?.onFail(exception)
}

internal fun TapComplianceInternal.startupWithTapTapCallback(activity: Activity) =
        object : TapTapCallback<RealNameConfig> {
            override fun onSuccess(result: RealNameConfig) {
                TapComplianceSettings.saveRealNameConfig(result)
                checkUserIdentification(activity)
            }
            override fun onFail(exception: Exception) = networkError(exception)
        }

internal fun TapComplianceInternal.tryUpgradeTokenCallback(activity: Activity) =
        verifyFromServerCallback(activity)

internal fun TapComplianceInternal.verifyFromServerCallback(activity: Activity) =
        object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) = handleVerifyResult(activity, result)
            override fun onFail(exception: Exception) = handleVerifyError(activity)
        }

internal fun TapComplianceInternal.verifyWithTapTokenCallback(activity: Activity) =
        verifiedCallback { activity }

internal fun TapComplianceInternal.showRealNameDialogCallback() = verifiedCallback { gameActivity?.get() }

// Quick and manual verification: a pass brings the success toast, a manual entry may wait for review.
private fun TapComplianceInternal.verifiedCallback(activity: () -> Activity?) =
        object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                val current = activity() ?: return
                isFirstUseTapRealName = result.verifyState == "pass"
                if (result.verifyState == "waiting") showUnderReviewDialog(current) else handleVerifyResult(current, result)
            }
            override fun onFail(exception: Exception) {
                activity()?.let { handleVerifyError(it) }
            }
        }

internal fun TapComplianceInternal.goTapFastAuthDialogCallback(activity: Activity, manualEnable: Boolean) =
        TapAuthorizationDialog.Callback { which ->
            when {
                which == BUTTON_POSITIVE -> verifyWithTapToken(activity)
                which == BUTTON_NEUTRAL -> if (manualEnable) {
                    isManuallyVerify = true
                    showRealNameDialog(activity)
                }
                which == BUTTON_NEGATIVE && showSwitchAccount -> switchAccount()
                else -> notifyMessageInternal(9002)
            }
        }

internal fun TapComplianceInternal.handleVerifyResultCallback() = HealthReminderCallback {
    gameActivity?.get()?.let { verifyFromServer(it) }
}

internal fun TapComplianceInternal.showUnderReviewDialogCallback() = handleVerifyResultCallback()

internal fun TapComplianceInternal.handleRemindTypeCallback() = HealthReminderCallback { noticeGamePlayable() }

internal fun TapComplianceInternal.fetchUserAntiConfigCallback(state: IdentityVerifyState, callback: TapTapCallback<IdentityVerifyState>) =
        object : TapTapCallback<JsonObject> {
            override fun onSuccess(result: JsonObject) {
                UserModel.getCurrentUser()?.ageLimit = result.int("age_limit")
                if (result.bool("age_allowed")) callback.onSuccess(state) else notifyMessageInternal(1100)
            }
            override fun onFail(exception: Exception) = callback.onFail(exception)
        }

internal fun TapComplianceInternal.bindUserCallback(callback: TapTapCallback<Any>?) =
        object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallback)
                checkPlayable(callback ?: object : TapTapCallback<Any> {})
            }
            override fun onFail(exception: Exception) = networkError(exception, callback)
        }

internal fun TapComplianceInternal.checkPlayableCallback(callback: TapTapCallback<Any>) =
        object : TapTapCallback<CheckPlayResult> {
            override fun onSuccess(result: CheckPlayResult) {
                UserModel.getCurrentUser()?.remainTime = result.remainTime
                handleUnlimitedAge(result)
                callback.onSuccess(result)
            }
            override fun onFail(exception: Exception) = networkError(exception, callback)
        }

internal fun TapComplianceInternal.checkPaymentCallback(callback: TapTapCallback<CheckPaymentResult>?, activity: Activity) =
        object : TapTapCallback<CheckPaymentResult> {
            override fun onSuccess(result: CheckPaymentResult) {
                if (!result.status) {
                    // 1005: payment limit reminder
                    HealthReminderDialog.newInstance(1005, result.title, result.description, "知道了")
                            .show(activity.fragmentManager, "HealthReminderDialog")
                }
                callback?.onSuccess(result)
            }
            override fun onFail(exception: Exception) {
                callback?.onFail(exception)
            }
        }

internal fun TapComplianceInternal.submitPaymentCallback(callback: TapTapCallback<JsonElement>?) =
        callback ?: object : TapTapCallback<JsonElement> {}
