/*
 * Builds the callbacks that chain TapComplianceInternal's startup, verification, binding,
 * play-check and payment steps. Each factory captures the activity or caller callback it needs; on
 * success it stores the result and calls the next step, and on failure it notifies a code or
 * forwards the error. The private callback helper adapts two lambdas into a TapTapCallback.
 * Results from ComplianceHttp arrive on the main thread, so these callbacks open dialogs directly.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.content.DialogInterface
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
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// How each step of TapComplianceInternal's flow hands on to the next.

private inline fun <T> callback(crossinline onFail: (Exception) -> Unit, crossinline onSuccess: (T) -> Unit) =
        object : TapTapCallback<T> {
            override fun onSuccess(result: T) = onSuccess(result)

            override fun onFail(exception: Exception) = onFail(exception)
        }

/**
 * Notifies 1200 with the exception message as description, then forwards the failure when a caller
 * callback was given. With no callback, only the notification goes out.
 */
private fun TapComplianceInternal.networkError(exception: Exception, callback: TapTapCallback<*>? = null) {
    notifyMessageInternal(1200, mapOf("description" to exception.message))
    callback?.onFail(exception)
}

internal fun TapComplianceInternal.logInfo(message: String) = TapLogger.logi("TapComplianceLog", message)

/**
 * The config is cached in TapComplianceSettings before checkUserIdentification runs. A failed
 * fetch stops startup with 1200, as the test with an unreachable server expects.
 */
internal fun TapComplianceInternal.startupWithTapTapCallback(activity: Activity) =
        callback<RealNameConfig>({ networkError(it) }) {
            TapComplianceSettings.saveRealNameConfig(it)
            checkUserIdentification(activity)
        }

/**
 * Upgrading ends in the same result and error handling as a plain server check.
 */
internal fun TapComplianceInternal.tryUpgradeTokenCallback(activity: Activity) = verifyFromServerCallback(activity)

/**
 * handleVerifyError receives only the activity, not the exception.
 */
internal fun TapComplianceInternal.verifyFromServerCallback(activity: Activity) =
        callback<IdentityVerifyState>({ handleVerifyError(activity) }) { handleVerifyResult(activity, it) }

/**
 * This uses the activity fixed when the callback was built.
 */
internal fun TapComplianceInternal.verifyWithTapTokenCallback(activity: Activity) = verifiedCallback { activity }

/**
 * This re-reads gameActivity when the answer arrives; if it is unset or empty, both success and
 * failure are dropped.
 */
internal fun TapComplianceInternal.showRealNameDialogCallback() = verifiedCallback { gameActivity?.get() }

// Quick and manual verification: a pass brings the success toast, a manual entry may wait for review.
private fun TapComplianceInternal.verifiedCallback(activity: () -> Activity?) =
        callback<IdentityVerifyState>({ activity()?.let { handleVerifyError(it) } }) {
            // Without a live activity the result is ignored.
            val current = activity() ?: return@callback
            // This is true only for pass; any other state, waiting included, sets it back to
            // false.
            isFirstUseTapRealName = it.verifyState == "pass"
            // waiting opens the under-review dialog instead of handling the result; every other
            // state, pass included, goes to handleVerifyResult.
            if (it.verifyState == "waiting") showUnderReviewDialog(current) else handleVerifyResult(current, it)
        }

/**
 * Neutral acts only when manual entry is enabled and otherwise does nothing. Negative switches
 * account only when showSwitchAccount is set; a negative press without it, or any other button,
 * notifies 9002.
 */
internal fun TapComplianceInternal.goTapFastAuthDialogCallback(activity: Activity, manualEnable: Boolean) =
        DialogInterface.OnClickListener { _, which ->
            when {
                which == BUTTON_POSITIVE -> verifyWithTapToken(activity)
                which == BUTTON_NEUTRAL -> if (manualEnable) {
                    // This is set before the form opens, so it already holds when the form's
                    // result comes back.
                    isManuallyVerify = true
                    showRealNameDialog(activity)
                }
                which == BUTTON_NEGATIVE && showSwitchAccount -> switchAccount()
                else -> notifyMessageInternal(9002)
            }
        }

/**
 * The positive button re-queries the server for the current state, using whatever game activity is
 * current at that moment.
 */
internal fun TapComplianceInternal.handleVerifyResultCallback() = HealthReminderCallback {
    gameActivity?.get()?.let { verifyFromServer(it) }
}

/**
 * The under-review Refresh button does the same. The test presses it after the review time and
 * gets 1000 then 500.
 */
internal fun TapComplianceInternal.showUnderReviewDialogCallback() = handleVerifyResultCallback()

/**
 * The positive button only calls noticeGamePlayable.
 */
internal fun TapComplianceInternal.handleRemindTypeCallback() = HealthReminderCallback { noticeGamePlayable() }

internal fun TapComplianceInternal.fetchUserAntiConfigCallback(
        state: IdentityVerifyState,
        callback: TapTapCallback<IdentityVerifyState>
) =
        callback<JsonObject>({ callback.onFail(it) }) {
            // The server's age_limit is stored on the current user, if one exists; a missing value
            // stores 0.
            UserModel.getCurrentUser()?.ageLimit = it.int("age_limit")
            // When age is not allowed, 1100 is notified and the caller's callback is never called,
            // so the chain stops. In the test, a 12-year-old with minimumAge 16 takes this path.
            if (it.bool("age_allowed")) callback.onSuccess(state) else notifyMessageInternal(1100)
        }

internal fun TapComplianceInternal.bindUserCallback(callback: TapTapCallback<Any>?) =
        callback<IdentityVerifyState>({ networkError(it, callback) }) {
            // The lifecycle hooks start only after the server accepts the bind.
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallback)
            // With no caller callback, an empty implementation stands in, relying on the
            // interface's default methods.
            checkPlayable(callback ?: object : TapTapCallback<Any> {})
        }

internal fun TapComplianceInternal.checkPlayableCallback(callback: TapTapCallback<Any>) =
        callback<CheckPlayResult>({ networkError(it, callback) }) {
            // remainTime is stored before handleUnlimitedAge, so that step sees the fresh value.
            UserModel.getCurrentUser()?.remainTime = it.remainTime
            handleUnlimitedAge(it)
            callback.onSuccess(it)
        }

internal fun TapComplianceInternal.checkPaymentCallback(callback: TapTapCallback<CheckPaymentResult>?, activity: Activity) =
        callback<CheckPaymentResult>({ callback?.onFail(it) }) {
            // A refused payment shows a non-cancelable reminder of type 1005 with the server's
            // title and description.
            if (!it.status) {
                HealthReminderDialog.newInstance(1005, it.title, it.description, "知道了")
                        .show(activity.fragmentManager, "HealthReminderDialog")
            }
            // The result reaches the caller whether or not the payment is allowed, so the caller
            // must check status itself.
            callback?.onSuccess(it)
        }

/**
 * Nothing is wrapped: this returns the caller's callback, or an empty one when null.
 */
internal fun TapComplianceInternal.submitPaymentCallback(callback: TapTapCallback<JsonElement>?) =
        callback ?: object : TapTapCallback<JsonElement> {}
