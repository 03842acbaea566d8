package com.zenladex.care.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import carestub.CareServer
import com.zenladex.care.BuildConfig
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Payment, License.check and OCR against the server stand-in on the address BuildConfig names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaymentTest {

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: CareServer
    private lateinit var account: String

    @Before
    fun setUp() {
        server = CareServer.start(CareServer.DEFAULT_PORT, File(CareServer.DEFAULT_DIR))
        // A fresh account per test, so earlier requests on the stand-in do not show.
        account = "payment-${System.nanoTime()}@localhost"
        System.setProperty("care.account", account)
    }

    @After
    fun tearDown() {
        System.clearProperty("care.account")
        // The server lives in this sandbox's class loader; left running it would hold the port
        // against tests in other sandboxes.
        server.stop()
    }

    @Test
    fun depositRequestStaysPendingUntilConfirmed() = runBlocking {
        val info = Payment.info(ctx).getOrThrow()
        assertTrue(info.ready)
        assertNull(info.last)
        val plan = info.plans.first { !it.free }

        val requested = Payment.request(ctx, plan.id, "홍길동").getOrThrow().last!!
        assertTrue(requested.pending)
        assertEquals(plan.label to plan.price, requested.planLabel to requested.price)
        assertEquals("홍길동", requested.depositor)

        assertNull(Payment.cancel(ctx).getOrThrow().last)

        Payment.request(ctx, plan.id, "홍길동").getOrThrow()
        assertTrue(server.confirmPayment(account))
        val confirmed = Payment.info(ctx).getOrThrow().last!!
        assertEquals("CONFIRMED", confirmed.status)
        assertFalse(confirmed.pending)
    }

    @Test
    fun refusedRequestsCarryTheServersReason() = runBlocking {
        val plan = Payment.info(ctx).getOrThrow().plans.first { !it.free }
        assertEquals("입금자명을 넣어 주세요", Payment.request(ctx, plan.id, "").exceptionOrNull()?.message)
        assertTrue(Payment.request(ctx, "no-such-plan", "홍길동").exceptionOrNull()!!.message!!.startsWith("없는 요금제"))
        // Nothing was recorded by the refusals.
        assertNull(Payment.info(ctx).getOrThrow().last)
    }

    @Test
    fun licenceCheckIsRefused() = runBlocking {
        License.init(ctx)
        val token = License.authorize(ctx).accessToken!!
        val check = License.check(ctx, token)
        assertTrue(check.toString(), check is License.Check.Failed && check.message.startsWith("서버 응답 403"))
        assertFalse(License.state.value.signedIn)
    }

    @Test
    fun ocrAnswersWordsWithBoxes() {
        val img = BufferedImage(700, 200, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 700, 200)
            color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, 40)
            drawString("Phone 010-1234-5678", 30, 70)
            drawString("Plan 55000", 30, 150)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        val conn = URL(BuildConfig.CARE_OCR_WORKER).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-App-Key", BuildConfig.CARE_OCR_KEY)
        conn.outputStream.use { it.write(png) }
        assertEquals(200, conn.responseCode)
        val j = JSONObject(conn.inputStream.bufferedReader().readText())
        assertEquals(700 to 200, j.getInt("width") to j.getInt("height"))
        val words = j.getJSONArray("words").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(listOf("Phone", "010-1234-5678", "Plan", "55000"), words.map { it.getString("text") })
        assertEquals(listOf(false, true, false, true), words.map { it.getBoolean("lineBreak") })
        val phone = words[1]
        assertTrue(phone.toString(), phone.getInt("left") > 100 && phone.getInt("right") > phone.getInt("left") && phone.getInt("bottom") in 50..80)
    }
}
