/*
 * Runs a block on the main thread, at once when already there, otherwise posted.
 */
package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper

fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        Handler(Looper.getMainLooper()).post(block)
    }
}
