/*
 * Robolectric tests that drive the public API against a stub compliance server. Setup points
 * ComplianceHttp at the stub and records every notified code. Helpers poll the main looper until
 * dialogs appear, codes arrive or async calls answer. tearDown unregisters the listener, exits,
 * clears isRunning and stops the server, so each test starts unbound.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.DialogInterface.*
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import com.taptap.sdk.compliance.api.ComplianceHttp
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapSignIn
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubs.server.ComplianceServer
import kotlinx.serialization.json.JsonElement
import java.time.LocalDate
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class TapTapComplianceTest {
    private val server = ComplianceServer()
    private val messages = mutableListOf<Int>()
    /**
     * The listener unregisters itself on 1001, so codes after that are not recorded; the last
     * failure test relies on this.
     */
    private val callback: TapTapComplianceCallback = TapTapComplianceCallback { code, _ ->
        messages += code
        if (code == 1001) TapTapCompliance.unregisterComplianceCallback(callback)
    }
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()

    /**
     * JUnit makes a new instance per test, so each test gets a fresh server and registration.
     */
    init {
        TapTapKit.init(RuntimeEnvironment.getApplication())
        ComplianceHttp.serverUrlOverride = server.url
        TapTapCompliance.init("game")
        TapTapCompliance.registerComplianceCallback(callback)
    }

    @After
    fun tearDown() {
        TapTapCompliance.unregisterComplianceCallback(callback)
        TapTapCompliance.exit()
        // This is cleared directly so a startup a test left unfinished cannot make the next test's
        // startup be ignored.
        TapComplianceInternal.isRunning = false
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 1000 times, 10 ms apart, running posted main-thread work each time, for
        // about ten seconds before failing.
        repeat(1000) { if (condition()) return else Thread.sleep(10).also { idleMainLooper() } }
        fail("timed out")
    }

    private fun dialog(tag: String): AlertDialog {
        val fragment = { activity.fragmentManager.findFragmentByTag(tag) as DialogFragment? }
        // Dialogs open only after async replies, so this waits until the fragment exists and its
        // dialog is showing.
        waitFor { fragment()?.dialog?.isShowing == true }
        return fragment()!!.dialog as AlertDialog
    }

    private fun click(tag: String, button: Int, text: String? = null) {
        val view = dialog(tag).getButton(button)
        text?.let { assertEquals(it, view.text) }
        view.performClick()
    }

    private fun expect(vararg codes: Int) {
        // Waits for at least as many codes as expected, then requires the exact list, so extra
        // codes fail the test. expect() with no codes passes only if nothing was recorded.
        waitFor { messages.size >= codes.size }
        assertEquals(codes.toList(), messages)
        messages.clear()
    }

    /**
     * Turns a callback API into a blocking call; a failure never adds a result, so it ends in a
     * timeout.
     */
    private fun <T> await(call: (TapTapCallback<T>) -> Unit): T {
        val results = mutableListOf<T>()
        call(object : TapTapCallback<T> { override fun onSuccess(result: T) { results += result } })
        waitFor { results.isNotEmpty() }
        return results[0]
    }

    // A new player, this old, verifies with the signed-in account.
    private fun quickVerify(userId: String, age: Long) {
        // Exiting first makes each call start unbound.
        TapTapCompliance.exit()
        messages.clear()
        TapSignIn.token = userId
        // The largest expiry keeps checkAccessTokenLocally from treating the token as expired.
        TapSignIn.expiresAt = Long.MAX_VALUE
        // The birthday is one day past the given age, so the player is exactly that many years old
        // today. For example, 12 gives a birth date 12 years and a day ago.
        server.trustedAccounts[userId] = LocalDate.now().minusYears(age).minusDays(1)
        TapTapCompliance.startup(activity, userId)
        click("TapAuthorizationDialog", BUTTON_POSITIVE)
    }

    private fun submitRealName(name: String, idCard: String) {
        val form = dialog("RealNameVerifyDialog")
        // The two EditTexts are found in focus order: name first, then ID number.
        val fields = form.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>()
        fields[0].setText(name)
        fields[1].setText(idCard)
        form.getButton(BUTTON_POSITIVE).performClick()
    }

    @Test
    fun testEnvironmentBannerFollowsTheSetting() = with(TapTapCompliance) {
        val windows = WindowManagerGlobal.getInstance()
        setTestEnvironment(activity, true)
        // Enabling adds a TextView window with that text; disabling must leave no TextView window.
        assertEquals("Test Mode", (windows.windowViews.last() as TextView).text)
        setTestEnvironment(activity, false)
        assertFalse(windows.windowViews.any { it is TextView })
    }

    @Test
    fun quickVerificationDecidesByAge() {
        quickVerify("adult", 30)
        expect(500)
        assertEquals("实名认证成功", getTextOfLatestToast())
        quickVerify("minor", 12)
        click("HealthReminderDialog", BUTTON_POSITIVE, "进入游戏")
        expect(500)
        // Raising minimumAge makes the 12-year-old fail age_allowed, and
        // fetchUserAntiConfigCallback reports that as 1100.
        server.minimumAge = 16
        quickVerify("child", 12)
        expect(1100)
        // With no daily minutes, the 17-year-old stops at 1030 instead of 500.
        server.dailyMinutes = 0
        quickVerify("tired", 17)
        expect(1030)
        click("HealthReminderDialog", BUTTON_POSITIVE, "退出游戏")
    }

    @Test
    fun manualEntryIsCheckedAndReviewed() = with(TapTapCompliance) {
        startup(activity, "manual")
        click("TapAuthorizationDialog", BUTTON_NEUTRAL)
        // Blank fields never reach the server; the form answers with a toast.
        submitRealName("", "")
        assertEquals("请填写姓名和身份证号", getTextOfLatestToast())
        // The stub rejects this ID number, and its error text shows as a toast while the form
        // stays open.
        submitRealName("张三", "11010120001301123X")
        waitFor { getTextOfLatestToast() == "姓名或身份证号无效" }
        submitRealName("张三", "11010119900101123X")
        expect(500)
        exit()
        // A one-second review makes the answer waiting, so verifiedCallback opens the under-review
        // dialog.
        server.reviewSeconds = 1
        startup(activity, "reviewed")
        click("TapAuthorizationDialog", BUTTON_NEUTRAL)
        submitRealName("李四", "11010119900101123X")
        dialog("UnderReviewDialog")
        Thread.sleep(1000)
        // Once the review time is over, Refresh re-queries through handleVerifyResultCallback and
        // yields 1000 then 500.
        click("UnderReviewDialog", BUTTON_POSITIVE)
        expect(1000, 500)
    }

    @Test
    fun failuresEndTheCheckAndOnlyRegisteredCallbacksHearIt() = with(TapTapCompliance) {
        // Nothing listens on port 1, so the config fetch fails and networkError notifies 1200.
        ComplianceHttp.serverUrlOverride = "http://localhost:1/"
        startup(activity, "player")
        startup(activity, "player") // ignored while the first runs
        expect(1200)
        ComplianceHttp.serverUrlOverride = server.url
        startup(activity, "player")
        // Without showSwitchAccount, the negative press falls through to 9002.
        click("TapAuthorizationDialog", BUTTON_NEGATIVE)
        expect(9002)
        // Re-init turns on showSwitchAccount, so the same press now switches account.
        init("game", showSwitchAccount = true)
        startup(activity, "player")
        click("TapAuthorizationDialog", BUTTON_NEGATIVE)
        expect(1001)
        switchAccount()
        // The listener removed itself on 1001, so nothing more is recorded.
        expect()
    }

    @Test
    fun returningPlayerUsesTheCachedTokenUntilExit() = with(TapTapCompliance) {
        quickVerify("player", 30)
        expect(500)
        val token = getCurrentAccessToken()
        // Clearing the recorded requests lets the test show that the second startup used the
        // cached token and queried no identity path.
        server.requests.clear()
        startup(activity, "player")
        expect(500)
        assertFalse(server.requests.any { it.startsWith("/identity") })
        exit()
        // exit removed this player's cached token, so the next startup verifies with the server
        // again.
        assertEquals("", TapComplianceSettings.getCachedAccessTokenV2())
        startup(activity, "player")
        expect(1000, 500)
        assertTrue(server.requests.any { it.startsWith("/identity") })
        exit()
        // Binding the saved token directly gives the same 1000 then 500 sequence.
        bindUser(token)
        expect(1000, 500)
    }

    @Test
    fun playTimeIsCountedWhileTheGameRuns() = with(TapTapCompliance) {
        // Two minutes a day: the first tick leaves 60 seconds and the second reaches 0.
        server.dailyMinutes = 2
        quickVerify("minor", 12)
        click("HealthReminderDialog", BUTTON_POSITIVE)
        expect(500)
        // Pausing the activity stops timing through the lifecycle callback; resuming starts it
        // again.
        controller.pause()
        assertFalse(TimingModel.isTiming())
        controller.resume()
        // Advancing the main looper's clock by a minute runs the pending tick.
        idleMainLooper(60, SECONDS)
        waitFor { getRemainingTime() == 60 }
        idleMainLooper(60, SECONDS)
        expect(1050)
        click("HealthReminderDialog", BUTTON_POSITIVE, "退出游戏")
        // The tick that hit zero unbound the timer.
        assertFalse(TimingModel.isTiming())
    }

    @Test
    fun paymentLimitsAndPlayerInfoFollowTheBoundPlayer() = with(TapTapCompliance) {
        // Before any bind, the age range reads -1.
        assertEquals(-1, getUserAgeRange())
        quickVerify("teen", 16)
        // The 16-year-old's reminder is dismissed without pressing its button.
        dialog("HealthReminderDialog").dismiss()
        assertEquals(listOf(16, 3600), listOf(getUserAgeRange(), getRemainingTime()))
        assertTrue(getCurrentAccessToken().isNotEmpty())
        assertTrue(await { checkPayment(activity, 10000, it) }.status)
        // Four payments of 10000 fen total 40000 fen, or 400 yuan, after which even 100 fen is
        // refused and checkPaymentCallback shows the limit reminder.
        repeat(4) { await<JsonElement> { submitPayment(10000, it) } }
        assertFalse(await { checkPayment(activity, 100, it) }.status)
        val reminder = dialog("HealthReminderDialog").findViewById<TextView>(android.R.id.message)!!
        assertTrue(reminder.text.contains("每月累计不超过 400 元"))
        // With withUserAgeInfo off, a bound player's age range also reads -1.
        init("game", withUserAgeInfo = false)
        assertEquals(-1, getUserAgeRange())
    }
}
