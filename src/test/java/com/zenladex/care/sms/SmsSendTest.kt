/*
 * Exercises the daily customer SMS run as the app performs it. SmsScheduler sets an AlarmManager
 * alarm, and firing it leads to unique WorkManager work named sms_send. That work hands texts to
 * SmsManager and reports through the repository's SMS log and a notification. Robolectric shadows
 * record the alarms, texts and notifications, and the test answers each text with a chosen sent
 * result, as a phone's broadcast would. Time is set by replacing SmsScheduler.clock, which the
 * After method restores, and the licence is set by writing its shared preferences before
 * License.init. Tests that need automatic sending are skipped when Edition.autoSms is off.
 */
package com.zenladex.care.sms

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.internal.telephony.ISms
import com.zenladex.care.CareApp
import com.zenladex.care.account.License
import com.zenladex.care.data.saveCustomerDueToday
import com.zenladex.care.data.SmsLogEntity
import com.zenladex.care.domain.OutgoingSms
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.StoreInfo
import java.lang.reflect.Proxy
import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The daily care SMS run through the app's own alarm, worker and SmsManager (Robolectric's shadows). */
@RunWith(RobolectricTestRunner::class)
class SmsSendTest {
    /**
     * The cast gives the test the app's own repository and appScope.
     */
    private val app: CareApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access reads app.repository again.
     */
    private val repo get() = app.repository
    private val zone = ZoneId.systemDefault()
    /**
     * Taken once from the real clock; the fixed scheduler clock is built from this date, so the
     * two agree.
     */
    private val today = LocalDate.now(zone)
    private val store = StoreInfo("행복폰", "02-123-4567")

    @Before
    fun setUp() = runBlocking {
        // Synchronous executors run WorkManager's internal tasks inline, so the work state can be
        // polled without a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build(),
        )
        // CareApp's startup (defaults, start date, first alarm) ends before the test changes anything.
        app.appScope.coroutineContext.job.children.toList().joinAll()
        // Granted so that the app's permission check for sending passes.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // SmsManager.divideMessage asks the phone's SMS service for the default subscription;
        // Robolectric has none, so a plain one answers (subscription 1, no IMS).
        val isms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
            if (m.returnType == Int::class.javaPrimitiveType) 1 else if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        }
        // Enabling the cached service handle makes TelephonyManager return the proxy stored in
        // sISms on the next line.
        TelephonyManager::class.java.getDeclaredField("sServiceHandleCacheEnabled").apply { isAccessible = true }.setBoolean(null, true)
        TelephonyManager::class.java.getDeclaredField("sISms").apply { isAccessible = true }.set(null, isms)
        // Exact alarms are allowed by default; one test turns this off to check the inexact path.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Each test starts signed in, at 10:00 today, outside the quiet hours.
        licence(allowed = true)
        at(10, 0)
        repo.saveStoreInfo(store)
        repo.saveSmsSettings(SmsSettings(intervalSec = 0))
    }

    @After
    fun restoreClock() {
        // SmsScheduler.clock is shared static state; if it were not restored, a fixed clock would
        // carry into the next test.
        SmsScheduler.clock = Clock.systemDefaultZone()
    }

    private fun at(hour: Int, minute: Int, day: LocalDate = today) {
        // Fixes the scheduler's clock at the given time in the system zone; for example, at(21, 0)
        // makes it 21:00 today.
        SmsScheduler.clock = Clock.fixed(day.atTime(hour, minute).atZone(zone).toInstant(), zone)
    }

    private fun licence(allowed: Boolean) {
        val now = System.currentTimeMillis()
        // Writes the licence preferences directly, with trialEnds one day (86,400,000 ms) after
        // now and lastCheck at now; License.init then reads them again.
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
            .putBoolean("signedIn", allowed).putLong("trialEnds", now + 86_400_000L).putLong("lastCheck", now)
            .commit()
        License.init(app)
    }

    /** A customer whose plan may be changed today. */
    private suspend fun customer(name: String, phone: String) = repo.saveCustomerDueToday(name, phone, today)

    /**
     * The body the run is expected to send for a plan change, built from the customer's name and
     * the store saved in setUp.
     */
    private fun planText(name: String) =
        "$name 고객님, 행복폰입니다. 오늘부터 요금제를 5G 슬림(으)로 변경하실 수 있습니다. 편하실 때 연락 주시면 바로 도와드리겠습니다. 02-123-4567"

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Fires the one alarm that is set (the daily one) and lets its run finish. */
    private fun fireDailyAlarm(result: Int = Activity.RESULT_OK): List<Pair<String, String>> {
        // single also fails if scheduling added a second alarm instead of replacing the first.
        val alarm = alarms.scheduledAlarms.single()
        alarms.fireAlarm(alarm)
        return sendsUntilDone(result)
    }

    /**
     * Answers every text the run hands to SmsManager with [result] (the sent broadcast a real phone
     * gives) until the SMS work has finished; returns (number, text) of each.
     */
    private fun sendsUntilDone(result: Int = Activity.RESULT_OK): List<Pair<String, String>> {
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        val sent = mutableListOf<Pair<String, String>>()
        // Polls for up to 20 seconds; each pass idles the main looper so that broadcasts and
        // main-thread steps run.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // A long text goes out in parts; the parts are joined back into the full text and each
            // part's sent intent gets the result.
            sms.lastSentMultipartTextMessageParams?.let { p ->
                sms.clearLastSentMultipartTextMessageParams()
                sent += p.destinationAddress to p.parts.joinToString("")
                p.sentIntents.forEach { it.send(app, result, null) }
            }
            sms.lastSentTextMessageParams?.let { p ->
                sms.clearLastSentTextMessageParams()
                sent += p.destinationAddress to p.text
                // Sending the PendingIntent with a result code delivers the sent broadcast that
                // the worker waits for.
                p.sentIntent.send(app, result, null)
            }
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sms_send").get()
            // The run is over only when the unique work exists and every entry is finished; an
            // empty list means it has not been enqueued yet.
            if (work.isNotEmpty() && work.all { it.state.isFinished }) return sent
            Thread.sleep(5)
        }
        fail("the SMS work did not finish")
        return sent
    }

    /**
     * Sorted by id to give a stable order for comparing.
     */
    private fun logs(): List<SmsLogEntity> = runBlocking { repo.smsLogs.first() }.sortedBy { it.id }

    private fun notice(): String {
        // Title of the notification posted under SmsScheduler.ID_NOTICE; a missing title reads as
        // empty.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(SmsScheduler.ID_NOTICE)
        return n.extras.getString(Notification.EXTRA_TITLE).orEmpty()
    }

    @Test
    fun dailyRunTextsEachCustomerDueTodayAndLogsIt() = runBlocking {
        // Skipped, not failed, in the edition without automatic sending.
        assumeTrue(Edition.autoSms)
        customer("김철수", "010-1111-2222")
        customer("이영희", "010-3333-4444")
        // With the clock at 10:00 and alreadyFiredToday false, the alarm is set for today's 10:00,
        // so it can be fired at once.
        SmsScheduler.scheduleDaily(app, LocalTime.of(10, 0), alreadyFiredToday = false)
        assertEquals(
            listOf("010-1111-2222" to planText("김철수"), "010-3333-4444" to planText("이영희")),
            fireDailyAlarm(),
        )
        val logs = logs()
        assertEquals(listOf("김철수", "이영희"), logs.map { it.customerName })
        assertTrue(logs.all { it.success && !it.testMode && it.type == "PLAN_CHANGE" })
        assertEquals("문자 2건을 보냈어요", notice())
        // The run sets tomorrow's alarm; sent messages are not sent again.
        val next = alarms.scheduledAlarms.single()
        // Tomorrow at 10:00, in epoch milliseconds.
        assertEquals(today.plusDays(1).atTime(10, 0).atZone(zone).toInstant().toEpochMilli(), next.triggerAtMs)
        assertEquals(emptyList<Pair<String, String>>(), fireDailyAlarm())
    }

    @Test
    fun testModeSendsToTheTestPhoneWithTheRealRecipientInTheBody() = runBlocking {
        assumeTrue(Edition.autoSms)
        customer("김철수", "010-1111-2222")
        // The expected number shows 01099998888 written as 010-9999-8888, and the body is prefixed
        // with the real name and number.
        repo.saveSmsSettings(SmsSettings(intervalSec = 0, testMode = true, testPhone = "01099998888"))
        SmsScheduler.scheduleDaily(app, LocalTime.of(10, 0), alreadyFiredToday = false)
        assertEquals(
            listOf("010-9999-8888" to "[테스트→김철수 010-1111-2222]\n" + planText("김철수")),
            fireDailyAlarm(),
        )
        // The log marks the message as sent in test mode.
        assertTrue(logs().single().testMode)
    }

    @Test
    fun confirmModeAndTheManualEditionOnlyNotify() = runBlocking {
        customer("김철수", "010-1111-2222")
        customer("이영희", "010-3333-4444")
        // The manual edition (mvn test -Dcare.autoSms=false) notifies without confirm mode.
        repo.saveSmsSettings(SmsSettings(intervalSec = 0, confirmMode = Edition.autoSms))
        SmsScheduler.scheduleDaily(app, LocalTime.of(10, 0), alreadyFiredToday = false)
        // Nothing is sent and nothing is logged; only the notice counts the two due messages.
        assertEquals(emptyList<Pair<String, String>>(), fireDailyAlarm())
        assertEquals("오늘 보낼 문자 2건", notice())
        assertEquals(emptyList<SmsLogEntity>(), logs())
    }

    @Test
    fun quietHoursAndABlockedLicenceSendNothing() = runBlocking {
        assumeTrue(Edition.autoSms)
        // The key is built as the app builds it for this customer's plan-change message, so
        // sendNow can name that message.
        val key = OutgoingSms.key(customer("김철수", "010-1111-2222"), ScheduleItem.Type.PLAN_CHANGE, 0)
        // 21:00 lies inside the quiet hours that the notice names, so nothing goes out.
        at(21, 0)
        SmsScheduler.sendNow(app, listOf(key))
        assertEquals(emptyList<Pair<String, String>>(), sendsUntilDone())
        assertEquals("밤 9시 ~ 아침 8시에는 보내지 않습니다", notice())

        at(10, 0)
        // Back in sending hours but signed out: the run still sends nothing and reports a failure.
        licence(allowed = false)
        SmsScheduler.sendNow(app, listOf(key))
        assertEquals(emptyList<Pair<String, String>>(), sendsUntilDone())
        assertEquals("문자를 보내지 못했어요", notice())
        // Neither blocked run writes a log entry.
        assertEquals(emptyList<SmsLogEntity>(), logs())
    }

    @Test
    fun failedSendIsLoggedWithItsReasonAndSendNowResendsIt() = runBlocking {
        assumeTrue(Edition.autoSms)
        customer("김철수", "010-1111-2222")
        SmsScheduler.scheduleDaily(app, LocalTime.of(10, 0), alreadyFiredToday = false)
        // Answering with RESULT_ERROR_NO_SERVICE makes the single text fail.
        fireDailyAlarm(SmsManager.RESULT_ERROR_NO_SERVICE)
        val failed = logs().single()
        // The failure is logged with a readable reason for that result code.
        assertEquals(false to "통신 서비스가 안 되는 곳이에요", failed.success to failed.error)
        assertEquals("문자 1건 중 1건을 보내지 못했어요", notice())

        // The failed card's "다시 보내기", the same day (still a candidate): fails again.
        SmsScheduler.sendNow(app, listOf(failed.smsKey))
        // On the same day the message is still due, so it goes out again and fails with a generic
        // error.
        assertEquals(listOf("010-1111-2222" to planText("김철수")), sendsUntilDone(SmsManager.RESULT_ERROR_GENERIC_FAILURE))
        // Nine days later the message is out of the catch-up window; the failed log itself is resent.
        at(10, 0, today.plusDays(9))
        SmsScheduler.sendNow(app, listOf(failed.smsKey))
        assertEquals(listOf("010-1111-2222" to planText("김철수")), sendsUntilDone())
        val logs = logs()
        // One log per attempt: two failures, then a success.
        assertEquals(listOf(false, false, true), logs.map { it.success })
        // Every entry shares the key, and each failure ends up resolved.
        assertTrue(logs.all { it.smsKey == failed.smsKey && (it.success || it.resolved) })
    }

    @Test
    fun scheduleDailySetsTheNextExactAlarmAtTheSendTime() {
        // Sets the clock to hour:00 and the exact-alarm permission, calls scheduleDaily for 10:30,
        // and returns the one alarm that is set.
        fun next(hour: Int, fired: Boolean, exact: Boolean = true): ShadowAlarmManager.ScheduledAlarm {
            at(hour, 0)
            ShadowAlarmManager.setCanScheduleExactAlarms(exact)
            SmsScheduler.scheduleDaily(app, LocalTime.of(10, 30), fired)
            return alarms.scheduledAlarms.single()
        }
        fun on(day: LocalDate) = day.atTime(10, 30).atZone(zone).toInstant().toEpochMilli()
        // At 9:00, not yet fired today: today at 10:30. Already fired: tomorrow. At 11:00, past
        // 10:30: tomorrow even though it has not fired.
        assertEquals(on(today), next(9, fired = false).triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, next(9, fired = false).windowLengthMs)
        assertEquals(on(today.plusDays(1)), next(9, fired = true).triggerAtMs)
        assertEquals(on(today.plusDays(1)), next(11, fired = false).triggerAtMs)
        // Without the exact-alarm permission the alarm may come a little late, but it comes.
        val inexact = next(9, fired = false, exact = false)
        // Without the exact permission the trigger time stays the same and the alarm may fire
        // while the device is idle.
        assertEquals(on(today) to true, inexact.triggerAtMs to inexact.isAllowWhileIdle)
        assertTrue(inexact.windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)
    }
}
