/*
 * Holds the real-name config in memory for the life of the process. It also keeps one compliance
 * access token per client and user in private shared preferences. Reads and writes key on the
 * current TapComplianceInternal.userId, while clearing takes the user explicitly.
 */
package com.taptap.sdk.compliance.internal

import android.content.Context
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.kit.internal.TapTapKit

internal object TapComplianceSettings {
    private var realNameConfig: RealNameConfig? = null
    private val preferences
        get() = TapTapKit.context.getSharedPreferences("tap_compliance", Context.MODE_PRIVATE)

    fun getRealNameConfig() = realNameConfig

    fun saveRealNameConfig(config: RealNameConfig) {
        realNameConfig = config
    }

    /**
     * A player with nothing stored gets an empty string, which the test checks after exit.
     */
    fun getCachedAccessTokenV2() = preferences.getString(tokenKey(TapComplianceInternal.userId), null) ?: ""

    fun cacheAccessTokenV2(accessToken: String) =
            preferences.edit().putString(tokenKey(TapComplianceInternal.userId), accessToken).apply()

    fun clearAllCachedToken(userId: String) = preferences.edit().remove(tokenKey(userId)).apply()

    /**
     * For example, client game and user player give access_token_v2_game_player.
     */
    private fun tokenKey(userId: String) = "access_token_v2_${TapComplianceInternal.clientId}_$userId"

    fun generateAlertMessage(remainTime: Int, title: String, description: String) =
            mapOf("title" to title, "description" to description, "remain_time" to remainTime)
}
