// Stand-in for the kit's logger: writes to logcat.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logi(tag: String, message: String) = Log.i(tag, message)
}
