// Stand-in for the kit's lifecycle tracker: registers each callback on the Application once.
package com.taptap.sdk.kit.internal.utils

import android.app.Application
import com.taptap.sdk.kit.internal.TapTapKit

object TapActivityLifecycleTracker {
    private val registered = mutableSetOf<Application.ActivityLifecycleCallbacks>()

    fun registerActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        if (registered.add(callback)) {
            (TapTapKit.context as Application).registerActivityLifecycleCallbacks(callback)
        }
    }

    fun unregisterActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        if (registered.remove(callback)) {
            (TapTapKit.context as Application).unregisterActivityLifecycleCallbacks(callback)
        }
    }
}
