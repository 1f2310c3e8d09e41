/*
 * Counts play time on the main looper. bind schedules one tick a minute ahead. Each tick re-posts
 * itself, then reports 60 seconds played, and the same object receives the remaining time. unbind
 * removes the pending tick, though a report already in flight still delivers its answer.
 */
package com.taptap.sdk.compliance.model

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.callback.TapTapCallback

internal object TimingModel {
    private val handler = Handler(Looper.getMainLooper())

    // Reports each minute of play; a minor whose time is used up gets 1050, and timing stops.
    private val tick =
            object : Runnable, TapTapCallback<CheckPlayResult> {
                override fun run() {
                    // Re-posting first keeps the one-minute cadence even when a report fails, and
                    // failures fall to the interface's default onFail.
                    handler.postDelayed(this, 60_000)
                    PlayLogModel.checkUserState(this, played = 60)
                }

                override fun onSuccess(result: CheckPlayResult) {
                    val user = UserModel.getCurrentUser() ?: return
                    user.remainTime = result.remainTime
                    // In the test, a minor with two daily minutes gets 60 after the first tick and
                    // 0 after the second, which triggers this branch. Adults only have remainTime
                    // updated.
                    if (!user.isAdult() && result.remainTime <= 0) {
                        unbind()
                        val message = TapComplianceSettings.generateAlertMessage(
                                result.remainTime, result.title, result.description)
                        TapComplianceInternal.notifyMessageInternal(1050, message)
                    }
                }
            }

    /**
     * Handler.hasCallbacks needs API level 29.
     */
    fun isTiming() = handler.hasCallbacks(tick)

    fun bind() {
        // The guard stops a second bind from running two ticks at once.
        if (!isTiming()) handler.postDelayed(tick, 60_000)
    }

    fun unbind() {
        handler.removeCallbacks(tick)
    }
}
