/*
 * Drives the compliance SDK end to end under Robolectric against a local ComplianceServer. The
 * test points ComplianceHttp at that server and sets the sign-in token before it builds
 * GameActivity, because onCreate already calls startup. It then polls until the authorization
 * dialog appears, presses the dialog's positive button, and polls until the registered callback
 * has stored code 500.
 */
package com.taptap.sdk.compliance.example

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.os.Bundle
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.api.ComplianceHttp
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.TapSignIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import stubs.server.ComplianceServer
import java.time.LocalDate

// The host's part: mvn -B test -Dtest=ComplianceExample
class GameActivity : Activity() {
    var lastCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TapTapKit.init(this)
        TapTapCompliance.init("example-game")
        TapTapCompliance.registerComplianceCallback { code, extra ->
            println("game received $code $extra")
            lastCode = code
        }
        TapTapCompliance.startup(this, "player-1")
    }
}

@RunWith(RobolectricTestRunner::class)
class ComplianceExample {
    @Test
    fun run() {
        ComplianceHttp.serverUrlOverride = ComplianceServer().apply { trustedAccounts["me"] = LocalDate.of(1990, 1, 1) }.url
        TapSignIn.token = "me"
        TapSignIn.expiresAt = Long.MAX_VALUE
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The fragment is looked up again on each call, since it is added later and the lookup
        // gives null until then.
        val authorization = { game.fragmentManager.findFragmentByTag("TapAuthorizationDialog") as DialogFragment? }
        pump { authorization()?.dialog != null }
        (authorization()!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() // quick verification
        pump { game.lastCode == 500 }
    }

    /**
     * Checks up to 1000 times; after each miss it sleeps 10 ms and then runs the queued
     * main-looper work, so it waits about 10 s at most.
     */
    private fun pump(until: () -> Boolean) = repeat(1000) { if (!until()) Thread.sleep(10).also { idleMainLooper() } }
}
