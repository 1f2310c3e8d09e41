/*
 * Ties compliance to whether an activity is in the foreground. Resuming any activity shows the
 * test-mode banner and calls enterGame; pausing hides the banner and calls leaveGame. The other
 * lifecycle events are ignored.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class TapComplianceAppLifecycleCallback : Application.ActivityLifecycleCallbacks {
    /**
     * bindUserCallback registers this only after a bind succeeds. The test expects pausing to stop
     * timing and resuming to restart it.
     */
    override fun onActivityResumed(activity: Activity) {
        TapComplianceInternal.showTestEnvironmentTips(activity)
        TapComplianceInternal.enterGame()
    }

    override fun onActivityPaused(activity: Activity) {
        TapComplianceInternal.hideTestEnvironmentTips(activity)
        TapComplianceInternal.leaveGame()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
