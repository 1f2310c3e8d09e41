// Stand-in for the compliance server: HTTP+JSON on this machine's loopback, state in memory.
package stubs.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.time.format.DateTimeFormatter.BASIC_ISO_DATE
import java.util.UUID

class ComplianceServer {
    var manualAuthEnable = true
    var reviewSeconds = 0
    var dailyMinutes = 60
    var minimumAge = 0
    val trustedAccounts = mutableMapOf<String, LocalDate>() // sign-in token -> birth date
    val requests = mutableListOf<String>()

    private class User(val token: String) {
        lateinit var birthDate: LocalDate
        var reviewedAt = 0L
        val played = mutableMapOf<LocalDate, Int>()
        val paid = mutableMapOf<YearMonth, Int>()
        val age get() = Period.between(birthDate, LocalDate.now()).years
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private val users = mutableMapOf<String, User>() // by client id + user id
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://localhost:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            requests += "${exchange.requestURI}"
            val query = exchange.requestURI.rawQuery.split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val (status, body) =
                    try {
                        200 to route(exchange.requestURI.path.trim('/'), query)
                    } catch (e: Refusal) {
                        e.status to """{"error": "${e.message}"}"""
                    }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun route(path: String, query: Map<String, String>): String {
        val key = query["client_id"] + "/" + query["user_id"]
        val user = users[key]
        val signedIn = { user?.takeIf { it.token == query["access_token"] } ?: refuse(401, "invalid access token") }
        return when (path) {
            "config" -> """{"manual_auth_enable": $manualAuthEnable}"""
            "identity" -> identity(user ?: refuse(404, "unknown user"))
            "identity/tap" -> verify(key, trustedAccounts[query["tap_token"]] ?: refuse(401, "unknown account"), 0)
            "identity/manual" -> {
                val idCard = query["id_card"].orEmpty()
                val birthDate = runCatching {
                    // The stub checks only the form of the ID number: any 17 digits plus a digit
                    // or X whose characters 6 to 13 parse as a yyyyMMdd date pass, with any
                    // non-blank name. Real identity verification also checks the final check
                    // character of the national ID standard and matches the name to the number, so
                    // inputs this stub accepts can be refused there.
                    require(query["name"]!!.isNotBlank() && idCard.matches(Regex("\\d{17}[\\dX]")))
                    LocalDate.parse(idCard.substring(6, 14), BASIC_ISO_DATE)
                }.getOrElse { refuse(400, "姓名或身份证号无效") }
                verify(key, birthDate, reviewSeconds)
            }
            "user" -> playTime(signedIn(), query["played"]?.toInt() ?: 0)
            "payment" -> payment(signedIn(), query["amount"]!!.toInt(), query["submit"] == "1")
            else -> refuse(404, "unknown path")
        }
    }

    private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)

    private fun verify(key: String, birthDate: LocalDate, reviewSeconds: Int): String {
        val user = users.getOrPut(key) { User("${UUID.randomUUID()}") }
        user.birthDate = birthDate
        user.reviewedAt = System.currentTimeMillis() + reviewSeconds * 1000L
        return identity(user)
    }

    private fun identity(user: User): String {
        val state = if (System.currentTimeMillis() < user.reviewedAt) "waiting" else "pass"
        return """{"state": "$state", "access_token": "${user.token}"}"""
    }

    // Minors may play dailyMinutes a day; adults: -1, no limit.
    private fun playTime(user: User, played: Int): String {
        val today = LocalDate.now()
        user.played.merge(today, played, Int::plus)
        val remain = if (user.age >= 18) -1 else maxOf(0, dailyMinutes * 60 - user.played.getValue(today))
        val description = if (remain == 0) "今日游戏时间已用完" else "今日还可游戏 ${remain / 60} 分钟"
        return """{"age_limit": ${listOf(0, 8, 16, 18).last { it <= user.age }}, "age_allowed": ${user.age >= minimumAge},
            "remain_time": $remain, "title": "健康游戏提醒", "description": "$description"}"""
    }

    // Minors: under 8 nothing; 8-15 up to 5000 fen a payment, 20000 a month; 16-17 10000 and 40000.
    private fun payment(user: User, amount: Int, submit: Boolean): String {
        val (single, monthly) = if (user.age < 8) 0 to 0 else if (user.age < 16) 5000 to 20000 else 10000 to 40000
        val paid = user.paid[YearMonth.now()] ?: 0
        val allowed = user.age >= 18 || amount <= single && paid + amount <= monthly
        if (allowed && submit) user.paid[YearMonth.now()] = paid + amount
        val description = if (allowed) "" else "单次充值不超过 ${single / 100} 元，每月累计不超过 ${monthly / 100} 元"
        return """{"status": $allowed, "title": "健康消费提醒", "description": "$description"}"""
    }
}
