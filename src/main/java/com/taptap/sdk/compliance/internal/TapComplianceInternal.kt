/*
 * Runs an anti-addiction compliance check for a game user and turns its outcomes into numeric
 * message codes for registered listeners. startupWithTapTap marks a check as running, records the
 * user, shows loading and fetches real-name config. The result flows through token lookup,
 * identity verification, bindUser and the user anti-config fetch, and ends in
 * notifyMessageInternal. That method updates the shared isRunning and canPlay flags, records
 * tracking events and shows reminder dialogs, and listeners get the codes on the main thread. A
 * "Test Mode" banner is attached to an activity window and followed through attachState and weak
 * activity references.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.api.PaymentApi
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.service.CoreService
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.openlog.api.OpenLogService
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.lang.ref.WeakReference

internal object TapComplianceInternal : KoinComponent {
    /**
     * Both services are resolved through Koin on first access, and SYNCHRONIZED makes concurrent
     * first accesses share a single resolution.
     */
    private val coreService by inject<CoreService>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val openLogService by inject<OpenLogService>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    /**
     * Set by handleLoginSuccess for a user who is not an adult. noticeGamePlayable later
     * dispatches 500 for that user and clears the flag.
     */
    private var noticeGameCanPlay = false
    @Volatile
    internal var isRunning = false
    /**
     * Becomes true only on code 500. It gates enterGame, which binds the timer, and leaveGame,
     * which unbinds it.
     */
    internal var canPlay = false
    /**
     * A one-shot flag: checkRealNameTips shows the real-name success toast once and then resets
     * it.
     */
    internal var isFirstUseTapRealName = false
    var withUserAgeInfo = true // 是否读取用户年龄信息

    var isTestEnvironment = false

    var showSwitchAccount = false
    var regionType = 0
    var clientId = ""
    /**
     * Set by startupWithTapTap. It is sent as anti_addict_user_identifier and passed to
     * RealNameVerifyDialog.
     */
    var userId = ""

    @Volatile
    internal var attachState = -1
    /**
     * currentActivity is set only after the banner has really been added to that activity's
     * window. destActivity is recorded before the attach is posted.
     */
    internal var currentActivity: WeakReference<Activity>? = null
    /**
     * The activity passed to startupWithTapTap. Reminder dialogs are shown on it.
     */
    internal var gameActivity: WeakReference<Activity>? = null
    internal var destActivity: WeakReference<Activity>? = null
    internal var testModeTipsView: WeakReference<View>? = null
    internal var isManuallyVerify = false
    internal var currentSessionId = ""

    /**
     * Guarded by synchronizing on the list itself in register, unregister and dispatch.
     */
    internal val complianceCallbacks = mutableListOf<TapTapComplianceCallback>()
    internal val appLifecycleCallback by lazy { TapComplianceAppLifecycleCallback() }

    /**
     * Attaches the game user id and the PlayLogModel session id to OpenLog's app-duration
     * parameters. Called on logout (1000), on account switch (1001) and when play is granted.
     */
    private fun sendDurationExtra() {
        // 发送相关参数
        openLogService.setExtraAppDurationParams(
                mapOf(
                        "anti_addict_user_identifier" to userId,
                        "anti_addict_session_id" to PlayLogModel.getSessionId(),
                )
        )
    }

    /**
     * Missing or non-string title and description entries become "". For example, code 1200 clears
     * isRunning and canPlay, forwards the result map to listeners and tracks a failure. A code
     * that matches no branch only hides the loading indicator.
     */
    fun notifyMessageInternal(messageType: Int, result: Map<String, Any?>? = null) {
        val title = result?.get("title") as? String ?: ""
        val description = result?.get("description") as? String ?: ""
        when (messageType) {
            1000 -> {
                // 注销用户
                canPlay = false
                sendDurationExtra()
                dispatchComplianceMessage(1000)
            }
            // Reminder codes are handled by handleRemindType and tracked as a successful startup
            // even when play is refused.
            1030, 1050, 1095 -> {
                handleRemindType(messageType, result, title, description)
                // goTapFastAuth resets isManuallyVerify to false, so the fast path reports
                // fast_verify.
                val identityVerifyType = if (!isManuallyVerify) "fast_verify" else "manual_verify"
                ComplianceTracker.trackSuccess(
                        "startup",
                        currentSessionId,
                        mapOf("identity_verify_type" to identityVerifyType)
                )
            }
            // Sent by switchAccount after a quiet unbind.
            1001 -> {
                isRunning = false
                canPlay = false
                sendDurationExtra()
                dispatchComplianceMessage(1001)
            }
            9002 -> {
                // 身份验证被取消
                isRunning = false
                val identityVerifyType = if (!isManuallyVerify) "fast_verify" else "manual_verify"
                ComplianceTracker.trackCancel(
                        "startup",
                        currentSessionId,
                        mapOf("identity_verify_type" to identityVerifyType)
                )
                dispatchComplianceMessage(9002)
            }
            // unbindUser calls back into this method with 1000, so listeners see 1000 and not
            // 9001.
            9001 -> {
                // 重置用户状态
                unbindUser()
            }
            1100 -> {
                isRunning = false
                canPlay = false
                dispatchComplianceMessage(1100)
                val identityVerifyType = if (!isManuallyVerify) "fast_verify" else "manual_verify"
                ComplianceTracker.trackSuccess(
                        "startup",
                        currentSessionId,
                        mapOf("identity_verify_type" to identityVerifyType)
                )
            }
            // canPlay is set here, but handleLoginSuccess dispatches 500 to listeners only when
            // the bound user is an adult.
            500 -> {
                isRunning = false
                canPlay = true
                handleLoginSuccess()
                val identityVerifyType = if (!isManuallyVerify) "fast_verify" else "manual_verify"
                ComplianceTracker.trackSuccess(
                        "startup",
                        currentSessionId,
                        mapOf("identity_verify_type" to identityVerifyType)
                )
            }
            1200 -> {
                // sdk云端网络请求异常
                isRunning = false
                canPlay = false
                dispatchComplianceMessage(1200, result)
                val identityVerifyType = if (!isManuallyVerify) "fast_verify" else "manual_verify"
                ComplianceTracker.trackFail(
                        "startup",
                        currentSessionId,
                        mapOf("identity_verify_type" to identityVerifyType),
                        messageType,
                        "invalid client or network error"
                )
            }
        }
        // Loading is hidden after every code, including codes that no branch handles.
        runOnMain { ComplianceUIHelper.hideLoading() }
    }

    private fun checkRealNameTips() {
        if (isFirstUseTapRealName) {
            isFirstUseTapRealName = false
            ComplianceUIHelper.showToast(
                    TapTapKit.context,
                    R.string.compliance_realname_success
            )
        }
    }

    /**
     * A non-empty cached v2 token is treated as a passed verification, and handleVerifyResult goes
     * straight to bindUser. Without one, a token upgrade is attempted instead.
     */
    internal fun checkUserIdentification(activity: Activity) {
        val cachedAccessTokenV2 = TapComplianceSettings.getCachedAccessTokenV2()
        if (cachedAccessTokenV2.isNotEmpty()) {
            TapLogger.logi("TapComplianceLog", "continue with cached access token v2")
            handleVerifyResult(activity, IdentityVerifyState("pass", cachedAccessTokenV2))
        } else {
            tryUpgradeToken(activity)
        }
    }

    /**
     * Posted to the main thread. Iterating a snapshot lets a callback unregister itself during
     * dispatch without changing the list being looped over, and a null result becomes an empty
     * map.
     */
    private fun dispatchComplianceMessage(messageType: Int, result: Map<String, Any?>? = null) =
        runOnMain {
            synchronized(complianceCallbacks) {
                for (callback in complianceCallbacks.toList()) {
                    callback.onCallback(messageType, result ?: HashMap())
                }
            }
        }

    internal fun checkPlayable(callback: TapTapCallback<Any>) {
        PlayLogModel.checkUserState(checkPlayableCallback(callback))
    }

    /**
     * The isTiming check keeps a repeated call from binding the timer twice.
     */
    internal fun enterGame() {
        TapLogger.logi(
                "TapComplianceLog",
                "enterGame: current user=${UserModel.getCurrentUser()}, is timing=${TimingModel.isTiming()}, can play=$canPlay"
        )
        val currentUser = UserModel.getCurrentUser()
        if (currentUser != null && !TimingModel.isTiming() && canPlay) {
            // 绑定计时器
            TimingModel.bind()
        }
    }

    /**
     * Acts only when no banner is attached or pending. It also registers the lifecycle callback.
     */
    private fun enterTestEnvironment(activity: Activity?) {
        if (activity != null && attachState <= -1) {
            showTestEnvironmentTips(activity)
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallback)
        }
    }

    /**
     * Does nothing if the activity holding the banner has already been collected.
     */
    private fun exitTestEnvironment() {
        val currentActivity = currentActivity?.get()
        if (currentActivity != null) {
            TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
            hideTestEnvironmentTips(currentActivity)
        }
    }

    private fun fetchUserAntiConfig(
            result: IdentityVerifyState,
            callback: TapTapCallback<IdentityVerifyState>
    ) {
        ConfigApi.fetchUserAntiConfig(fetchUserAntiConfigCallback(result, callback))
    }

    /**
     * isLogin is true only when the user is Tap-logged-in and checkAccessTokenLocally returns
     * false. Manual verification stays off when no real-name config is cached.
     */
    private fun goTapFastAuth(activity: Activity) {
        TapLogger.logi("TapComplianceLog", "go tap fast auth")
        isManuallyVerify = false
        val isLogin = TapLoginModel.isTapLoggedIn() && !TapLoginModel.checkAccessTokenLocally()
        val realNameConfig = TapComplianceSettings.getRealNameConfig()
        val manualEnable = realNameConfig?.manualAuthEnable ?: false
        val dialog =
                TapAuthorizationDialog.newInstance(
                        isLogin,
                        manualEnable,
                        goTapFastAuthDialogCallback(activity, manualEnable)
                )
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "TapAuthorizationDialog")
        }
    }

    /**
     * Adults get 500, timing and the real-name toast at once. For minors, dispatching 500 waits
     * until noticeGamePlayable.
     */
    private fun handleLoginSuccess() {
        if (isAdult()) {
            // 纯粹成年人
            dispatchComplianceMessage(500)
            sendDurationExtra()
            enterGame()
            checkRealNameTips()
        } else {
            noticeGameCanPlay = true
        }
    }

    /**
     * Maps 1030 to reminder type 1003, 1050 to 1001, and 1095 and any other code to 1004.
     */
    private fun handleRemindType(
            messageType: Int,
            result: Map<String, Any?>?,
            title: String,
            description: String
    ) {
        val reminderType =
                when (messageType) {
                    1030 -> 1003
                    1050 -> 1001
                    else -> 1004
                }
        // 1095 进入还是退出游戏
        val actionText: String
        val callback: HealthReminderCallback?
        if (messageType == 1095) {
            actionText = "进入游戏"
            callback = handleRemindTypeCallback()
        } else {
            actionText = "退出游戏"
            dispatchComplianceMessage(messageType, result)
            canPlay = false
            callback = null
        }
        showReminderDialog(
                type = reminderType,
                title = title,
                description = description,
                positiveActionText = actionText,
                callback = callback
        )
        checkRealNameTips()
    }

    /**
     * An adult user gets only 500. Otherwise, remainTime 0 or less gives 1030 and blocks play.
     */
    internal fun handleUnlimitedAge(result: CheckPlayResult) {
        // 已实名认证 已成年，直接进入游戏
        val currentUser = UserModel.getCurrentUser()
        if (currentUser != null && currentUser.isAdult()) {
            notifyMessageInternal(500)
            return
        }

        // A positive remainTime such as 600 first sends 500, which sets canPlay and defers the
        // listener notice because the user is not an adult. It then sends 1095 with the generated
        // alert text.
        val messageType =
                if (result.remainTime <= 0) {
                    1030 // 限制游戏
                } else {
                    notifyMessageInternal(500)
                    1095
                }
        val alertMessage =
                TapComplianceSettings.generateAlertMessage(
                        result.remainTime,
                        result.title,
                        result.description
                )
        notifyMessageInternal(messageType, alertMessage)
    }

    internal fun handleVerifyError(activity: Activity) {
        TapLogger.logi("TapComplianceLog", "handle verify error")
        goTapFastAuth(activity)
    }

    /**
     * "pass" binds the user with the returned token, "waiting" shows the type 1002 reminder, and
     * any other state falls back to fast authorization.
     */
    internal fun handleVerifyResult(activity: Activity, result: IdentityVerifyState) {
        TapLogger.logi("TapComplianceLog", "handle verify result: result=$result")
        when (result.verifyState) {
            "pass" -> {
                bindUser(result.accessToken)
            }
            "waiting" -> {
                showReminderDialog(type = 1002, callback = handleVerifyResultCallback())
            }
            else -> goTapFastAuth(activity)
        }
    }

    /**
     * The view is removed only when this activity is the one that holds the banner. Both
     * references are cleared either way.
     */
    internal fun hideTestEnvironmentTips(activity: Activity?) {
        if (activity != null && attachState >= 0 && !activity.isDestroyed) {
            attachState = -1
            if (currentActivity?.get() == activity) {
                activity.windowManager.removeViewImmediate(testModeTipsView?.get())
            }
            currentActivity = null
            destActivity = null
        }
    }

    private fun isAdult(): Boolean {
        val currentUser = UserModel.getCurrentUser()
        return currentUser != null && currentUser.isAdult()
    }

    /**
     * The timer is unbound only while canPlay is true.
     */
    internal fun leaveGame() {
        TapLogger.logi(
                "TapComplianceLog",
                "leaveGame: current user=${UserModel.getCurrentUser()}, is timing=${TimingModel.isTiming()}, can play=$canPlay"
        )
        val currentUser = UserModel.getCurrentUser()
        if (currentUser != null && canPlay) {
            TimingModel.unbind()
        }
    }

    internal fun noticeGamePlayable() {
        if (noticeGameCanPlay) {
            dispatchComplianceMessage(500)
            sendDurationExtra()
            enterGame()
            noticeGameCanPlay = false
        }
    }

    internal fun showRealNameDialog(activity: Activity) {
        val dialog =
                RealNameVerifyDialog.newInstance(userId, callback = showRealNameDialogCallback())
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "RealNameVerifyDialog")
        }
    }

    /**
     * Shows nothing, and gives no feedback, when the game activity has been collected.
     */
    private fun showReminderDialog(
            type: Int,
            title: String = "",
            description: String = "",
            positiveActionText: String = "",
            negativeActionText: String = "",
            callback: HealthReminderCallback? = null
    ) {
        if (gameActivity?.get() != null) {
            val dialog =
                    HealthReminderDialog.newInstance(
                            type,
                            title,
                            description,
                            positiveActionText,
                            negativeActionText,
                            callback
                    )
            if (!dialog.isAdded) {
                dialog.show(gameActivity?.get()?.fragmentManager, "HealthReminderDialog")
            }
        }
    }

    /**
     * The state and target are claimed before posting, so a second call made before the post runs
     * fails the attachState check. A call for the activity that already has the banner returns
     * early.
     */
    internal fun showTestEnvironmentTips(activity: Activity?) {
        if (!isTestEnvironment) return

        if (activity != null && attachState <= -1) {
            if (currentActivity?.get() == activity) {
                return
            }
            attachState = 0
            destActivity = WeakReference(activity)
            runOnMain {
                // 在页面顶部显示测试环境提示
                val tipsView = TextView(activity)
                tipsView.text = "Test Mode"
                // A wrap-content application-window banner that is neither focusable nor
                // touchable, so input still reaches the activity beneath it.
                val params =
                        WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                PixelFormat.TRANSLUCENT
                        )
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                activity.windowManager.addView(tipsView, params)
                // The references are stored only after addView succeeds, which
                // hideTestEnvironmentTips relies on to decide whether to remove the view.
                testModeTipsView = WeakReference(tipsView)
                currentActivity = WeakReference(activity)
            }
        }
    }

    internal fun showUnderReviewDialog(activity: Activity) {
        val dialog =
                HealthReminderDialog.newInstance(
                        type = 1002,
                        callback = showUnderReviewDialogCallback()
                )
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "UnderReviewDialog")
        }
    }

    private fun tryUpgradeToken(activity: Activity) {
        TapLogger.logi("TapComplianceLog", "try upgrade token")
        IdentityVerifyApi.upgradeToken(tryUpgradeTokenCallback(activity))
    }

    // region public methods
    fun startupWithTapTap(activity: Activity, userIdentity: String) {
        if (isRunning) {
            logInfo("try startup failed, cause another check is running")
            return
        }
        isRunning = true
        currentSessionId = generateSessionId()
        ComplianceTracker.trackStart("startup", currentSessionId)
        gameActivity = WeakReference(activity)
        TapLogger.logi("TapComplianceLog", "startup check anti-addiction")
        // 存储 game_user_id 数据
        coreService.setGameUserId(userIdentity)
        userId = userIdentity
        // 显示加载中
        ComplianceUIHelper.showLoading(activity)
        // 获取实名认证配置
        ConfigApi.fetchRealNameConfig(startupWithTapTapCallback(activity))
    }

    /**
     * A callback that is already registered is not added again, since contains uses equals.
     */
    fun registerComplianceCallback(callback: TapTapComplianceCallback) = synchronized(complianceCallbacks) {
        if (!complianceCallbacks.contains(callback)) {
            complianceCallbacks.add(callback)
        }
    }

    internal fun verifyFromServer(activity: Activity) {
        IdentityVerifyApi.requestIdentityVerifyInfoRemotely(verifyFromServerCallback(activity))
    }

    internal fun verifyWithTapToken(activity: Activity) {
        IdentityVerifyApi.getTokenWithTapToken(null, verifyWithTapTokenCallback(activity))
    }

    /**
     * Code 1000 is sent before the user is unbound. The cached tokens of the bound user are then
     * cleared, so the next startup cannot reuse them.
     */
    fun unbindUser() {
        notifyMessageInternal(1000)
        UserModel.getCurrentUser()?.userId?.let {
            TapComplianceSettings.clearAllCachedToken(it)
        }
        UserModel.unbindUser()
        TimingModel.unbind()
        canPlay = false
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
    }
    // endregion

    // region api methods

    fun checkPayment(
            activity: Activity,
            amount: Int,
            callback: TapTapCallback<CheckPaymentResult>? = null
    ) {
        // With no bound user it returns without calling the callback. submitPayment does the same.
        UserModel.getCurrentUser() ?: return
        PaymentApi.checkPayment(amount, checkPaymentCallback(callback, activity))
    }

    /**
     * Any previous user is dropped without notifying listeners. The token is stored as a passed
     * state and cached before the anti-config fetch, whose callback decides what happens next.
     */
    fun bindUser(accessToken: String, callback: TapTapCallback<Any>? = null) {
        unbindUserWithoutNotification()
        val identityVerifyState = IdentityVerifyState("pass", accessToken)
        UserModel.updateIdentifyState(identityVerifyState)
        TapComplianceSettings.cacheAccessTokenV2(accessToken)
        fetchUserAntiConfig(identityVerifyState, bindUserCallback(callback))
    }

    fun getCurrentAccessToken(): String {
        return UserModel.getCurrentUser()?.accessToken ?: ""
    }

    /**
     * Returns -1 when age info is disabled, no user is bound, or ageLimit is 100 or 110. For
     * example, 8 returns 8 and 110 returns -1.
     */
    fun getCurrentAgeLimit(): Int {
        if (!withUserAgeInfo) return -1

        var ageLimit = -1
        UserModel.getCurrentUser()?.ageLimit?.let {
            ageLimit =
                    when (it) {
                        100, 110 -> -1
                        else -> it
                    }
        }
        return ageLimit
    }

    fun getRemainingTime(): Int {
        // 0 when no user is bound.
        return UserModel.getCurrentUser()?.remainTime ?: 0
    }

    /**
     * Uses the same mapping as getCurrentAgeLimit.
     */
    fun getUserAgeRange(): Int {
        if (!withUserAgeInfo) return -1

        var age = -1
        UserModel.getCurrentUser()?.ageLimit?.let {
            age =
                    when (it) {
                        100, 110 -> -1
                        else -> it
                    }
        }
        return age
    }

    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>? = null) {
        UserModel.getCurrentUser() ?: return
        PaymentApi.submitPayment(amount, submitPaymentCallback(callback))
    }

    /**
     * Code 1001 clears isRunning and canPlay and tells listeners. Code 1000 is never sent here.
     */
    fun switchAccount() {
        unbindUserWithoutNotification()
        notifyMessageInternal(1001)
    }
    // endregion

    // region utils

    private fun unbindUserWithoutNotification() {
        UserModel.getCurrentUser()?.userId?.let {
            TapComplianceSettings.clearAllCachedToken(it)
        }
        UserModel.unbindUser()
        TimingModel.unbind()
        canPlay = false
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
    }

    /**
     * Turning the mode off removes the banner only if its activity still exists.
     */
    fun setTestEnvironment(activity: Activity, enable: Boolean) {
        isTestEnvironment = enable
        if (enable) {
            // 进入测试环境
            enterTestEnvironment(activity)
        } else {
            // 退出测试环境
            exitTestEnvironment()
        }
    }

    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        synchronized(complianceCallbacks) { complianceCallbacks.remove(callback) }
    }

    // endregion
}
