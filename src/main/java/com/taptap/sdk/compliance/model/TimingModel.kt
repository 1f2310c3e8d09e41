package com.taptap.sdk.compliance.model

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.callback.TapTapCallback

internal object TimingModel {
    private const val MINUTE = 60_000L
    private val handler = Handler(Looper.getMainLooper())
    private var timing = false

    private val tick =
            object : Runnable, TapTapCallback<CheckPlayResult> {
                override fun run() {
                    PlayLogModel.checkUserState(this, played = 60)
                    handler.postDelayed(this, MINUTE)
                }

                override fun onSuccess(result: CheckPlayResult) {
                    val user = UserModel.getCurrentUser() ?: return
                    user.remainTime = result.remainTime
                    if (!user.isAdult() && result.remainTime <= 0) {
                        unbind()
                        val message = TapComplianceSettings.generateAlertMessage(
                                result.remainTime, result.title, result.description)
                        TapComplianceInternal.notifyMessageInternal(1050, message)
                    }
                }
            }

    fun isTiming() = timing

    fun bind() {
        if (!timing) {
            timing = true
            handler.postDelayed(tick, MINUTE)
        }
    }

    fun unbind() {
        timing = false
        handler.removeCallbacks(tick)
    }
}
