/*
 * Talks to the compliance server over plain GET requests. ComplianceHttp adds client id, user id
 * and the current access token to every query, runs the request on its own daemon thread and
 * parses the JSON reply. Each API object only picks a path, adds its parameters and maps the reply
 * to a bean. A status of 400 or above turns the reply's error text into a failure. Any exception,
 * from network, parsing or mapping, reaches the caller's onFail instead of onSuccess.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapSignIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

// Asks the compliance server off the main thread; answers on the main thread.
internal object ComplianceHttp {
    // Set by tests; else compliance_server_url, which a host app can override.
    var serverUrlOverride: String? = null

    /**
     * The base URL is joined directly to paths such as config, so it must end with a slash, as the
     * test's localhost:1/ does. Pairs in params replace base keys of the same name;
     * submitManualVerify's user_id does this.
     */
    fun <T> get(path: String, callback: TapTapCallback<T>, vararg params: Pair<String, Any>, parse: (JsonObject) -> T) {
        val base = serverUrlOverride ?: TapTapKit.context.getString(R.string.compliance_server_url)
        // Keys go in as written and values are URL-encoded in UTF-8. For example,
        // checkPayment(10000) yields client_id, user_id and access_token followed by amount=10000.
        val query =
                (mapOf(
                        "client_id" to TapComplianceInternal.clientId,
                        "user_id" to TapComplianceInternal.userId,
                        "access_token" to TapComplianceInternal.getCurrentAccessToken()
                ) + params).entries.joinToString("&") { it.key + "=" + URLEncoder.encode("${it.value}", "UTF-8") }
        // A new thread runs each request, so replies to overlapping requests may arrive in any
        // order.
        thread(isDaemon = true) {
            try {
                val connection = URL("$base$path?$query").openConnection() as HttpURLConnection
                val ok = connection.responseCode < 400
                val stream = if (ok) connection.inputStream else connection.errorStream
                val body = Json.parseToJsonElement(stream.reader().use { it.readText() }).jsonObject
                // error() throws with the server's message, which is how the manual form gets the
                // rejection text it shows as a toast.
                if (!ok) error(body.text("error"))
                val result = parse(body)
                // This is posted to the main thread, so an exception thrown inside the callback is
                // not caught by this try.
                runOnMain { callback.onSuccess(result) }
            } catch (e: Exception) {
                runOnMain { callback.onFail(e) }
            }
        }
    }
}

/**
 * A missing key reads as an empty string, zero or false; the next two helpers follow the same
 * rule.
 */
internal fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content ?: ""

internal fun JsonObject.int(key: String) = get(key)?.jsonPrimitive?.int ?: 0

internal fun JsonObject.bool(key: String) = get(key)?.jsonPrimitive?.boolean ?: false

internal object ConfigApi {
    fun fetchRealNameConfig(callback: TapTapCallback<RealNameConfig>) =
            ComplianceHttp.get("config", callback) { RealNameConfig(it.bool("manual_auth_enable")) }

    fun fetchUserAntiConfig(callback: TapTapCallback<JsonObject>) =
            ComplianceHttp.get("user", callback) { it }
}

internal object IdentityVerifyApi {
    // The server answers the current state, so upgrading is the same query.
    fun upgradeToken(callback: TapTapCallback<IdentityVerifyState>) = requestIdentityVerifyInfoRemotely(callback)

    fun requestIdentityVerifyInfoRemotely(callback: TapTapCallback<IdentityVerifyState>) =
            verify("identity", callback)

    // A null token means the signed-in account's.
    fun getTokenWithTapToken(tapToken: String?, callback: TapTapCallback<IdentityVerifyState>) =
            verify("identity/tap", callback, "tap_token" to (tapToken ?: TapSignIn.token ?: ""))

    fun submitManualVerify(userId: String, name: String, idCard: String, callback: TapTapCallback<IdentityVerifyState>) =
            verify("identity/manual", callback, "user_id" to userId, "name" to name, "id_card" to idCard)

    private fun verify(path: String, callback: TapTapCallback<IdentityVerifyState>, vararg params: Pair<String, Any>) =
            ComplianceHttp.get(path, callback, *params) { IdentityVerifyState(it.text("state"), it.text("access_token")) }
}

// Amounts are in fen.
internal object PaymentApi {
    fun checkPayment(amount: Int, callback: TapTapCallback<CheckPaymentResult>) =
            ComplianceHttp.get("payment", callback, "amount" to amount) {
                CheckPaymentResult(it.bool("status"), it.text("title"), it.text("description"))
            }

    /**
     * This uses the same path as checkPayment, with submit=1 telling the two apart. In the test,
     * four submits count toward the later refusal.
     */
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) =
            ComplianceHttp.get("payment", callback, "amount" to amount, "submit" to 1) { it }
}
