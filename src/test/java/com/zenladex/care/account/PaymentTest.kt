package com.zenladex.care.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import carestub.CareServer
import java.io.File
import kotlinx.coroutines.runBlocking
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

/** Payment against the server stand-in on the address BuildConfig names. */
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
}
