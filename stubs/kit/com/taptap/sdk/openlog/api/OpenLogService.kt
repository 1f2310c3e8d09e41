// Stand-in for the open-log service: logs the extra play-duration parameters.
package com.taptap.sdk.openlog.api

import com.taptap.sdk.kit.internal.TapLogger

class OpenLogService {
    fun setExtraAppDurationParams(params: Map<String, Any?>) = TapLogger.logi("OpenLogService", "duration params=$params")
}
