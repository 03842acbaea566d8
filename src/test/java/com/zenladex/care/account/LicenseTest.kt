/*
 * Tests License.check against a loopback HttpServer whose /license handler records the request
 * JSON in asked and replies with the code and body held in answer. It also tests blockReason,
 * smsAllowed and needsUpdate on states written straight into the license preferences and reloaded
 * with License.init. Each check call sets answer first, so one server serves every case in order.
 */
package com.zenladex.care.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import carestub.CareServer
import com.sun.net.httpserver.HttpServer
import com.zenladex.care.BuildConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** License.check against crafted server answers, and the lock rules from stored state. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseTest {

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var http: HttpServer
    /**
     * Response code and body for the next request; the check helper overwrites it before each
     * call.
     */
    private var answer = 200 to "{}"
    /**
     * Last request body, read to assert the takeover flag was sent.
     */
    private var asked = JSONObject()
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        // The stand-in may still hold the port (another test class in this JVM): free it.
        CareServer.start(CareServer.DEFAULT_PORT, File(CareServer.DEFAULT_DIR)).stop()
        // Binds the port named in the built-in worker URL, so License's requests reach this
        // server.
        val port = URL(BuildConfig.CARE_OCR_WORKER).port
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // Parses the full request body before replying; a body that is not JSON throws inside the
        // handler.
        http.createContext("/license") { ex ->
            asked = JSONObject(ex.requestBody.readBytes().decodeToString())
            val body = answer.second.toByteArray()
            ex.sendResponseHeaders(answer.first, body.size.toLong())
            // Closing the stream completes the exchange.
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        License.init(ctx)
    }

    @After
    fun tearDown() = http.stop(0)

    /**
     * Runs the suspending check to completion on the test thread with a fixed token.
     */
    private fun check(code: Int, body: String, takeover: Boolean = false): License.Check {
        answer = code to body
        return runBlocking { License.check(ctx, "stand-in:owner@localhost", takeover) }
    }

    @Test
    fun answersThatSaveNothing() {
        val before = License.state.value
        // A 401 maps to NeedLogin, whatever the body.
        assertEquals(License.Check.NeedLogin, check(401, "{}"))
        // Not signed in: another device holding the account is reported, nothing is saved.
        assertEquals(License.Check.OtherDevice("Pixel 9"), check(200, """{"otherDevice":true,"otherDeviceName":"Pixel 9"}"""))
        // moveLimit wins even though otherDevice is also true in the same answer.
        assertEquals(License.Check.MoveLimit, check(200, """{"moveLimit":true,"otherDevice":true,"paidUntil":9}""", takeover = true))
        assertTrue(asked.getBoolean("takeover"))
        // The Failed text is built from the status code and the body's error field.
        assertEquals(
            License.Check.Failed("서버 응답 500 KV down → Cloudflare에서 KV(ACCOUNTS) 연결을 확인하세요"),
            check(500, """{"error":"KV down"}"""),
        )
        // None of the four answers changed the stored state.
        assertEquals(before, License.state.value)
    }

    @Test
    fun okSignsInOtherDeviceKicksAndOkClearsIt() {
        // Thirty days ahead, so the paid period is still running.
        val until = System.currentTimeMillis() + 30 * day
        val ok = """{"email":"a@b.kr","status":"PAID","trialEnds":5,"paidUntil":$until}"""
        assertEquals(License.Check.Ok, check(200, ok))
        with(License.state.value) {
            // An Ok answer saves the fields and stamps lastCheck.
            assertTrue(signedIn && !kicked && lastCheck > 0)
            assertEquals(listOf("a@b.kr", License.Status.PAID, 5L, until), listOf(email, status, trialEnds, paidUntil))
        }
        assertTrue(License.smsAllowed())

        // With no device name in the answer, the name is empty.
        assertEquals(License.Check.OtherDevice(""), check(200, """{"otherDevice":true}"""))
        // Reloading proves kicked was written to preferences and not only held in memory.
        License.init(ctx)   // what was saved, as the next start reads it
        assertTrue(License.state.value.kicked)
        assertFalse(License.smsAllowed())

        // A later Ok clears kicked.
        assertEquals(License.Check.Ok, check(200, ok))
        assertFalse(License.state.value.kicked)
    }

    /**
     * clear() runs first so keys from an earlier call cannot carry over.
     */
    private fun stored(signedIn: Boolean = true, kicked: Boolean = false, until: Long, lastCheck: Long, minVersion: Int = 0) {
        ctx.getSharedPreferences("license", 0).edit().clear()
            .putBoolean("signedIn", signedIn).putString("email", "a@b.kr").putString("status", "PAID")
            .putLong("trialEnds", 0).putLong("paidUntil", until).putLong("lastCheck", lastCheck)
            .putBoolean("kicked", kicked).putInt("minVersionCode", minVersion).apply()
        License.init(ctx)
    }

    @Test
    fun blockRules() {
        val now = System.currentTimeMillis()
        // Each stored state below breaks exactly one rule, and its reason is matched by prefix.
        stored(signedIn = false, until = now + day, lastCheck = now)
        assertEquals("구글로 로그인해야 쓸 수 있어요.", License.blockReason())
        stored(kicked = true, until = now + day, lastCheck = now)
        assertTrue(License.blockReason()!!.startsWith("다른 폰에서"))
        stored(until = now - 1, lastCheck = now)
        assertTrue(License.blockReason()!!.startsWith("이용 기간이 끝났어요"))
        // A last check 8 days ago blocks even with 30 paid days left.
        stored(until = now + 30 * day, lastCheck = now - 8 * day)
        assertTrue(License.blockReason()!!.startsWith("7일 넘게"))
        assertFalse(License.smsAllowed())

        // A minimum equal to the app's own version code does not ask for an update.
        stored(until = now + 30 * day, lastCheck = now, minVersion = BuildConfig.VERSION_CODE)
        // Judged 7 days after a check made at now, the state still passes, so only more than 7
        // days blocks.
        assertNull(License.blockReason(now + 7 * day))   // exactly 7 days after the check still passes
        assertTrue(License.smsAllowed())
        assertFalse(License.needsUpdate())
        // One above the app's own version code does.
        stored(until = now + 30 * day, lastCheck = now, minVersion = BuildConfig.VERSION_CODE + 1)
        assertTrue(License.needsUpdate())
    }
}
