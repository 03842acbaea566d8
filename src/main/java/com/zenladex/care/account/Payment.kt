package com.zenladex.care.account

import android.content.Context
import com.zenladex.care.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 무통장입금 결제. 로그인한 구글 계정의 토큰으로 서버에서 결제 안내와 최근 신청을 받는다.
 *
 * 입금 확인은 서버가 한다. 앱은 신청과 취소만 한다.
 */
object Payment {

    data class Plan(val id: String, val label: String, val price: Long, val free: Boolean)

    /** 가장 최근 신청. status는 PENDING, CONFIRMED, REJECTED 가운데 하나다. */
    data class Last(
        val planLabel: String,
        val price: Long,
        val depositor: String,
        val status: String,
        val promo: Boolean,          // 무료 이벤트로 받은 이용권
    ) {
        val pending: Boolean get() = status == "PENDING"
    }

    data class Info(
        val ready: Boolean,          // 결제 안내를 보여 줄 수 있는가
        val bank: String,
        val account: String,
        val holder: String,
        val plans: List<Plan>,
        val promoUntil: String,      // 무료 이벤트 마감일 (yyyy-MM-dd)
        val last: Last?,
    )

    /** License와 같은 서버: worker 주소에서 "/ocr"를 뗀다. */
    private val server: String
        get() = BuildConfig.CARE_OCR_WORKER.removeSuffix("/").removeSuffix("/ocr")

    suspend fun info(ctx: Context): Result<Info> = call(ctx, "GET", "/payment", null)

    /** 입금 신청. 서버가 입금을 확인할 때까지 PENDING으로 남는다. */
    suspend fun request(ctx: Context, planId: String, depositor: String): Result<Info> =
        call(ctx, "POST", "/payment/request", JSONObject().put("planId", planId).put("depositor", depositor))

    /** 기다리던 신청을 취소한다. */
    suspend fun cancel(ctx: Context): Result<Info> = call(ctx, "POST", "/payment/cancel", JSONObject())

    private suspend fun call(ctx: Context, method: String, path: String, body: JSONObject?): Result<Info> = runCatching {
        // 동의 화면이 필요하면 토큰이 없다 — 계정 화면에서 먼저 로그인해야 한다.
        val token = License.authorize(ctx).accessToken ?: error("구글로 로그인해 주세요")
        withContext(Dispatchers.IO) {
            val conn = URL("$server$path").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("X-App-Key", BuildConfig.CARE_OCR_KEY)
                conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                if (conn.responseCode != 200) {
                    // 서버가 준 까닭을 그대로 보여 준다. 없으면 응답 코드만.
                    val err = runCatching { JSONObject(conn.errorStream.bufferedReader().use { it.readText() }).optString("error") }.getOrNull().orEmpty()
                    error(err.ifBlank { "서버 응답 ${conn.responseCode}" })
                }
                parse(JSONObject(conn.inputStream.bufferedReader().use { it.readText() }))
            } finally { conn.disconnect() }
        }
    }

    private fun parse(j: JSONObject): Info {
        val plans = j.optJSONArray("plans")
        return Info(
            ready = j.optBoolean("ready"),
            bank = j.optString("bank"),
            account = j.optString("account"),
            holder = j.optString("holder"),
            plans = (0 until (plans?.length() ?: 0)).map { i ->
                val p = plans!!.getJSONObject(i)
                Plan(p.optString("id"), p.optString("label"), p.optLong("price"), p.optBoolean("free"))
            },
            promoUntil = j.optString("promoUntil"),
            last = j.optJSONObject("last")?.let { l ->
                Last(l.optString("planLabel"), l.optLong("price"), l.optString("depositor"), l.optString("status"), l.optBoolean("promo"))
            },
        )
    }
}
