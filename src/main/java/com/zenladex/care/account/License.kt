/*
 * Holds the account and license state that decides whether messages may be sent, mirrored between
 * SharedPreferences and a StateFlow. init loads the stored values into the flow once at startup.
 * Every later change goes through save, which writes the prefs and then publishes the new State,
 * so collectors in the UI see each update. check posts this device and build to the server's
 * license endpoint with a Google access token, and silentCheck obtains that token without showing
 * a screen. blockReason and needsUpdate read only the in-memory state and the clock, and both give
 * the permissive answer while the build has no worker address or key.
 */
package com.zenladex.care.account

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zenladex.care.BuildConfig
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 구글 로그인 + 서버 라이선스 판정.
 *
 * 이용 기간 안이면서 마지막 서버 확인이 [OFFLINE_GRACE] 안일 때만 문자를 보낼 수 있다.
 * 하루에 한 번 WorkManager가 이용 상태를 갱신한다.
 */
object License {

    private const val PREFS = "license"
    /**
     * 24 × 60 × 60 = 86,400 as Int, then × 1000L gives 86,400,000 ms as Long; the grace below is
     * 604,800,000 ms.
     */
    private const val DAY = 24 * 60 * 60 * 1000L
    private const val OFFLINE_GRACE = 7 * DAY   // 마지막 확인 후 이만큼 지나면 차단

    /**
     * An unknown name falls back to TRIAL when read from prefs and to EXPIRED when read from the
     * server.
     */
    enum class Status { TRIAL, PAID, EXPIRED }

    /**
     * The defaults describe a signed-out phone with no usable period, which is also what the flow
     * holds before init runs.
     */
    data class State(
        val signedIn: Boolean = false,
        val email: String = "",
        val status: Status = Status.TRIAL,
        val trialEnds: Long = 0,
        val paidUntil: Long = 0,
        val lastCheck: Long = 0,
        val kicked: Boolean = false,      // 다른 폰이 이 계정을 가져가 이 폰에서는 쓸 수 없음
        val minVersionCode: Int = 0,      // 서버가 내려보낸 최소 버전
        val firstSeen: Long = 0,          // 이 폰에서 처음 init한 시각
    ) {
        /**
         * The later end time counts; e.g. trialEnds 1,000 and paidUntil 5,000 give 5,000, and with
         * both 0 the period is over for any positive now.
         */
        val usableUntil: Long get() = maxOf(trialEnds, paidUntil)
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** worker 주소나 앱 키가 비어 있는 동안은 기능을 꺼 둔다. */
    val enabled: Boolean get() = BuildConfig.CARE_OCR_WORKER.isNotBlank() && BuildConfig.CARE_OCR_KEY.isNotBlank()

    /**
     * Strips a trailing slash and then a trailing /ocr, so a base ending in /ocr/ or in /ocr both
     * reduce to the root that /license is appended to.
     */
    private val server: String
        get() = BuildConfig.CARE_OCR_WORKER.removeSuffix("/").removeSuffix("/ocr")

    const val ID_NOTICE = 21
    private const val WORK = "license_daily"
    private const val EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email"

    /**
     * firstSeen is written only when absent, and save never writes it, so it keeps the first run's
     * time. The other fields fall back to signed-out defaults.
     */
    fun init(context: Context) {
        val p = prefs(context)
        if (!p.contains("firstSeen")) p.edit().putLong("firstSeen", System.currentTimeMillis()).apply()
        _state.value = State(
            signedIn = p.getBoolean("signedIn", false),
            email = p.getString("email", "") ?: "",
            status = runCatching { Status.valueOf(p.getString("status", Status.TRIAL.name)!!) }.getOrDefault(Status.TRIAL),
            trialEnds = p.getLong("trialEnds", 0),
            paidUntil = p.getLong("paidUntil", 0),
            lastCheck = p.getLong("lastCheck", 0),
            kicked = p.getBoolean("kicked", false),
            minVersionCode = p.getInt("minVersionCode", 0),
            firstSeen = p.getLong("firstSeen", System.currentTimeMillis()),
        )
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Persists every field except firstSeen, then publishes s. apply writes in the background, so
     * the flow updates even before the file reaches disk.
     */
    private fun save(context: Context, s: State) {
        prefs(context).edit()
            .putBoolean("signedIn", s.signedIn)
            .putString("email", s.email)
            .putString("status", s.status.name)
            .putLong("trialEnds", s.trialEnds)
            .putLong("paidUntil", s.paidUntil)
            .putLong("lastCheck", s.lastCheck)
            .putBoolean("kicked", s.kicked)
            .putInt("minVersionCode", s.minVersionCode)
            .apply()
        _state.value = s
    }

    // -- 판정 ---------------------------------------------------------------

    /** 지금 문자를 보내면 안 되는 까닭. null이면 차단 사유가 없다는 뜻이다. */
    fun blockReason(now: Long = System.currentTimeMillis()): String? {
        if (!enabled) return null
        val s = _state.value
        if (s.kicked) return "다른 폰에서 이 계정으로 로그인해서 이 폰에서는 쓸 수 없어요. " +
                "이 폰에서 쓰려면 다시 로그인하세요."
        if (!s.signedIn) return "구글로 로그인해야 쓸 수 있어요."
        // Because of <=, the period ends exactly at usableUntil.
        if (s.usableUntil <= now) return "이용 기간이 끝났어요. 연장하면 바로 다시 쓸 수 있고, 고객 정보는 그대로 남아 있어요."
        if (now - s.lastCheck > OFFLINE_GRACE) {
            return "7일 넘게 이용 상태를 확인하지 못했어요. 인터넷에 연결한 뒤 [이용 상태 다시 확인]을 눌러 주세요."
        }
        return null
    }

    /** 차단 사유가 없으면 문자를 보낼 수 있다. */
    fun smsAllowed(): Boolean = blockReason() == null

    /** 서버가 요구한 최소 버전보다 이 앱 버전이 낮은가. */
    fun needsUpdate(): Boolean = enabled && _state.value.minVersionCode > BuildConfig.VERSION_CODE

    // -- 구글 로그인 --------------------------------------------------------

    fun request(): AuthorizationRequest =
        AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(EMAIL_SCOPE)))
            .build()

    /** 이미 동의한 계정이면 화면 없이 바로 옵니다. */
    suspend fun authorize(context: Context): AuthorizationResult =
        Identity.getAuthorizationClient(context).authorize(request()).await()

    /** 계정 선택/동의 화면에서 돌아온 Intent에서 결과를 꺼낸다. */
    @Throws(ApiException::class)
    fun resultFrom(context: Context, data: Intent): AuthorizationResult =
        Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data)

    /**
     * ANDROID_ID identifies this phone to the server; a null result is sent as the string unknown.
     */
    private fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    /** 서버 라이선스 확인 결과. */
    sealed class Check {
        data object Ok : Check()
        data object NeedLogin : Check()                       // 토큰이 거부됐다 — 다시 로그인
        data object MoveLimit : Check()                       // 서버가 기기 이동 제한을 알렸다
        data class OtherDevice(val name: String) : Check()    // 다른 기기가 이 계정을 쓰고 있다
        data class Failed(val message: String) : Check()      // 그 밖의 오류와 그 까닭
    }

    /** 구글 토큰을 서버에 보내 이 기기의 이용 상태를 받는다. [takeover]는 서버에 그대로 전달된다. */
    suspend fun check(context: Context, token: String, takeover: Boolean = false): Check = withContext(Dispatchers.IO) {
        // Network, HTTP and JSON errors thrown inside come back as Failed with the exception
        // message, or a connection hint when the exception has no message.
        runCatching {
            val body = JSONObject()
                .put("deviceId", deviceId(context))
                .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("takeover", takeover)
                .toString()
            // The finally block disconnects on every path, including thrown errors.
            val conn = URL("$server/license").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-App-Key", BuildConfig.CARE_OCR_KEY)
                conn.setRequestProperty("Authorization", "Bearer $token")
                // Writing the body sends the request; reading responseCode below then waits for
                // the reply.
                conn.outputStream.use { it.write(body.toByteArray()) }
                when (conn.responseCode) {
                    // 401은 토큰 이야기다 — 다시 로그인시키면 된다.
                    401 -> Check.NeedLogin
                    // Server fields replace the stored ones. A missing number becomes 0 through
                    // optLong or optInt, and an unknown status becomes EXPIRED. signedIn,
                    // lastCheck and kicked keep prev's values until a branch below sets them.
                    200 -> {
                        val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                        val prev = _state.value
                        val next = prev.copy(
                            email = j.optString("email"),
                            status = runCatching { Status.valueOf(j.getString("status")) }.getOrDefault(Status.EXPIRED),
                            trialEnds = j.optLong("trialEnds"),
                            paidUntil = j.optLong("paidUntil"),
                            minVersionCode = j.optInt("minVersionCode"),
                        )
                        when {
                            // moveLimit is checked first and saves nothing, so the stored state
                            // stays as it was.
                            j.optBoolean("moveLimit") -> Check.MoveLimit
                            // 로그인돼 있던 폰이면 밀려난 것으로 표시한다.
                            j.optBoolean("otherDevice") -> {
                                // A phone that was not signed in saves nothing here, so a first
                                // sign-in that meets another device leaves it signed out.
                                if (_state.value.signedIn) save(context, next.copy(lastCheck = System.currentTimeMillis(), kicked = true))
                                Check.OtherDevice(j.optString("otherDeviceName"))
                            }
                            else -> {
                                // Success marks the phone signed in, clears kicked and refreshes
                                // lastCheck, which restarts the seven-day offline window in
                                // blockReason.
                                save(context, next.copy(signedIn = true, lastCheck = System.currentTimeMillis(), kicked = false))
                                Check.Ok
                            }
                        }
                    }
                    else -> {
                        // A missing or non-JSON error body gives an empty message, and trim drops
                        // the trailing space, so a bare 500 yields just the prefix and the code.
                        val err = runCatching { JSONObject(conn.errorStream.bufferedReader().use { it.readText() }).optString("error") }.getOrNull().orEmpty()
                        // 서버가 KV 오류를 돌려주면 설정 힌트를 덧붙인다.
                        val hint = if ("KV" in err) " → Cloudflare에서 KV(ACCOUNTS) 연결을 확인하세요" else ""
                        Check.Failed("서버 응답 ${conn.responseCode} $err$hint".trim())
                    }
                }
            } finally { conn.disconnect() }
        }.getOrElse { Check.Failed(it.message ?: "인터넷 연결을 확인해 주세요") }
    }

    /**
     * 이미 구글 로그인이 되어 있으면 묻지 않고 조용히 갱신한다.
     * 토큰을 받지 못하면 [Check.NeedLogin]을 돌려준다.
     */
    suspend fun silentCheck(context: Context): Check? {
        if (!enabled || !_state.value.signedIn) return null   // null: 기능이 꺼져 있거나 로그인 전
        // Waits at most 15 seconds. A timeout, a thrown error, or a result that still needs a
        // consent screen all give null, which becomes NeedLogin.
        val token = withTimeoutOrNull(15_000) {
            runCatching { authorize(context).takeUnless { it.hasResolution() }?.accessToken }.getOrNull()
        } ?: return Check.NeedLogin
        return check(context, token)
    }

    /**
     * Clears only sign-in, email and kicked; the period and lastCheck stay, so blockReason then
     * reports the sign-in reason.
     */
    fun signOut(context: Context) = save(context, _state.value.copy(signedIn = false, email = "", kicked = false))

    // -- 매일 한 번 갱신 ----------------------------------------------------

    fun schedule(context: Context) {
        if (!enabled) return
        // Runs LicenseWorker about once a day, and only while a network is connected.
        val req = PeriodicWorkRequestBuilder<LicenseWorker>(1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already queued request in place, so calling this at every app start does
        // not restart the daily period.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
    }

}

/** Play services [Task]가 끝날 때까지 기다린다. */
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener { task ->
        val e = task.exception
        // An exception wins over cancellation, and a cancelled task cancels the waiting coroutine
        // instead of returning a result.
        when {
            e != null -> cont.resumeWithException(e)
            task.isCanceled -> cont.cancel()
            else -> cont.resume(task.result)
        }
    }
}
