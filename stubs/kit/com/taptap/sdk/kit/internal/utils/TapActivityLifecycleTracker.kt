// Stand-in for the kit's lifecycle tracker: each callback once on the Application.
package com.taptap.sdk.kit.internal.utils

import android.app.Application
import com.taptap.sdk.kit.internal.TapTapKit

object TapActivityLifecycleTracker {
    private val application get() = TapTapKit.context as Application

    fun registerActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        unregisterActivityLifecycleCallbacks(callback)
        application.registerActivityLifecycleCallbacks(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) =
            application.unregisterActivityLifecycleCallbacks(callback)
}
