// Stand-in for the kit's core service: logs the game's user id.
package com.taptap.sdk.kit.internal.service

import com.taptap.sdk.kit.internal.TapLogger

class CoreService {
    fun setGameUserId(userId: String) = TapLogger.logi("CoreService", "game user id=$userId")
}
