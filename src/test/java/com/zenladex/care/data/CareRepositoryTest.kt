/*
 * Tests CareRepository against a freshly deleted and recreated care.db. Each test saves customers
 * through the helpers, which build an SKT customer on a fixed activation date and a SELECTIVE
 * plan-change result, and then reads back through the repository's flows: tasks, SMS targets,
 * stored rows and settings. The cases cover how add-on rules turn into due dates, which done marks
 * survive an edit, that done marks stay separate for each customer, defaults and trimming on
 * settings, and how the SMS log tells live and test sends apart.
 */
package com.zenladex.care.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenladex.care.domain.AddonRule
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.MonthMode
import com.zenladex.care.domain.OutgoingSms
import com.zenladex.care.domain.Period
import com.zenladex.care.domain.PlanChangeResult
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.ui.theme.FontSize
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CareRepository over the real Room database (care.db), as CareApp builds it, under a plain Application that leaves out CareApp's start-up work. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CareRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: CareDatabase
    private lateinit var repo: CareRepository

    /**
     * Activation in mid-October, so month-based add-on rules show the difference between a plain
     * month count and the after-month-end rounding.
     */
    private val activation = LocalDate.of(2024, 10, 15)
    private val planDate = LocalDate.of(2025, 4, 15)

    @Before
    fun open() {
        // Starts each test from an empty database file.
        context.deleteDatabase("care.db")
        db = CareDatabase.create(context)
        repo = CareRepository(db.dao())
    }

    @After
    fun close() = db.close()

    /**
     * All test customers share this phone, carrier and plan pair; only the name differs.
     */
    private fun customer(name: String) = CustomerEntity(
        name = name, phone = "010-1234-5678", carrier = "SKT", activationDate = activation,
        supportType = "SELECTIVE", extraSupport = false, openPlan = "5G 프리미어", targetPlan = "5G 슬림",
        openSubsidy = null, targetSubsidy = null, smsConsent = true, memo = "",
        planChangeDate = activation, selectiveDate = activation, planChangeKind = "", subsidyDiff = null,
    )

    /**
     * The plan result uses the same date for the change and the selective date, with a difference
     * of 0.
     */
    private fun plan(date: LocalDate) =
        PlanChangeResult(date, PlanChangeResult.Kind.SELECTIVE, date, 0)

    private fun rule(name: String, period: Period) = AddonRule(carrier = Carrier.SKT, name = name, period = period)

    /**
     * Returns the customer id; passing previous makes it an edit of that stored customer and its
     * add-ons rather than a new insert.
     */
    private suspend fun save(
        name: String, addons: List<AddonRule>, date: LocalDate = planDate,
        previous: Pair<CustomerEntity, List<CustomerAddonEntity>>? = null,
    ) = repo.saveCustomer(customer(name), plan(date), addons, MonthMode.AFTER_MONTH_END, previous)

    /**
     * Looks up one customer and its add-ons by id; single() throws if the id is absent.
     */
    private suspend fun stored(id: Long) =
        repo.customers.first().single { it.id == id } to repo.customerAddons.first().filter { it.customerId == id }

    @Test
    fun savedCustomerGivesTasksAndSmsTargets() = runBlocking {
        // 93 days from October 15 lands on January 16, while three months lands on January 15 and
        // is moved to February 1 by AFTER_MONTH_END.
        val id = save("김철수", listOf(rule("보험", Period.Months(3)), rule("컬러링", Period.Days(93))))

        // Sorted by date: 컬러링 (activation + 93 days), 보험 (Oct + 3 months, after month end), plan.
        val tasks = repo.tasks.first()
        assertEquals(listOf("컬러링 해지", "보험 해지", "요금제 변경 → 5G 슬림"), tasks.map { it.title })
        assertEquals(
            listOf(LocalDate.of(2025, 1, 16), LocalDate.of(2025, 2, 1), planDate),
            tasks.map { it.date },
        )
        // Every task belongs to the one saved customer and nothing starts as done.
        assertTrue(tasks.all { it.customer.id == id && !it.done })
        assertEquals("SELECTIVE", tasks.last().customer.planChangeKind)

        // One customer gives exactly one SMS target, carrying the plan date, the plan's done mark
        // and the same add-on rows as the tasks.
        val target = repo.smsTargets.first().single()
        assertEquals(id, target.customerId)
        assertEquals(planDate, target.planChangeDate)
        assertFalse(target.planChangeDone)
        assertEquals(
            tasks.mapNotNull { it.addon }.map { Triple(it.id, it.name, it.dueDate) }.sortedBy { it.first },
            target.addons.map { Triple(it.id, it.name, it.dueDate) }.sortedBy { it.first },
        )
        // Only the opening plan shows up in planNames, not the target plan.
        assertEquals(listOf("5G 프리미어"), repo.planNames.first())
    }

    @Test
    fun editKeepsDoneMarksOnlyWhereNameAndDueDateAreUnchanged() = runBlocking {
        val id = save("김철수", listOf(rule("보험", Period.Months(3)), rule("컬러링", Period.Days(30))))
        // Marks the plan task and both add-on tasks done, so the edit below can show which marks
        // it keeps.
        repo.tasks.first().forEach { repo.setDone(it, true) }

        // 보험 keeps its due date, 컬러링 moves, 안심 is new; the plan date stays.
        val edited = listOf(rule("보험", Period.Months(3)), rule("컬러링", Period.Days(60)), rule("안심", Period.Days(30)))
        // Saving with previous returns the same id and leaves a single customer row, so the edit
        // updates rather than inserts.
        assertEquals(id, save("김철수", edited, previous = stored(id)))
        val (c, addons) = stored(id)
        assertEquals(1, repo.customers.first().size)
        assertTrue(c.planChangeDone)
        // 보험 keeps its rule and due date, so its mark stays; 컬러링 moves from 30 to 60 days and 안심
        // is new, so both start undone.
        assertEquals(mapOf("보험" to true, "컬러링" to false, "안심" to false), addons.associate { it.name to it.done })

        // A moved plan date clears the plan's done mark.
        save("김철수", edited, date = planDate.plusMonths(1), previous = stored(id))
        assertFalse(stored(id).first.planChangeDone)
    }

    @Test
    fun setDoneMarksOnlyItsOwnPlanOrAddon() = runBlocking {
        // Two customers share an add-on name and period, so a mark that followed the name rather
        // than the row would show up on the second.
        val first = save("가", listOf(rule("보험", Period.Days(10)), rule("컬러링", Period.Days(20))))
        val second = save("나", listOf(rule("보험", Period.Days(10))))
        val tasks = repo.tasks.first()
        val planOfFirst = tasks.single { it.customer.id == first && it.addon == null }
        val addonOfFirst = tasks.single { it.customer.id == first && it.addon?.name == "보험" }

        repo.setDone(planOfFirst, true)
        repo.setDone(addonOfFirst, true)
        // Task keys identify the marked items; exactly the two chosen tasks come back done.
        val done = repo.tasks.first().filter { it.done }.map { it.key }.toSet()
        assertEquals(setOf(planOfFirst.key, addonOfFirst.key), done)
        assertFalse(stored(second).first.planChangeDone)

        // Marks can be cleared again, leaving no done task at all.
        repo.setDone(planOfFirst, false)
        repo.setDone(addonOfFirst, false)
        assertTrue(repo.tasks.first().none { it.done })
    }

    @Test
    fun settingsRoundTrip() = runBlocking {
        // A fresh database gives the default SMS settings, AFTER_MONTH_END, normal font size and
        // not onboarded.
        assertEquals(SmsSettings(), repo.smsSettings.first())
        assertEquals(MonthMode.AFTER_MONTH_END, repo.monthMode.first())
        assertEquals(FontSize.NORMAL, repo.fontSize.first())
        assertFalse(repo.onboarded.first())

        // A start date already stored is kept by ensureSmsStartDate.
        db.dao().putSetting(SettingEntity("sms_start", "2024-01-02"))
        // Called after the start date is stored, it must leave 2024-01-02 in place.
        repo.ensureSmsStartDate()
        // The phone has spaces on both sides, and the thanks message and contract-end template are
        // set to non-default values.
        val sms = SmsSettings(
            sendTime = LocalTime.of(9, 30), intervalSec = 5, confirmMode = true, testMode = true,
            testPhone = " 010-1111-2222 ", thanksOn = false, contractEndTemplate = "",
        )
        repo.saveSmsSettings(sms)
        // Reading back gives the trimmed test phone and the stored start date, with every other
        // field unchanged.
        assertEquals(
            sms.copy(testPhone = "010-1111-2222", startDate = LocalDate.of(2024, 1, 2)),
            repo.smsSettings.first(),
        )

        // Store name, phone and staff name are each trimmed on save.
        repo.saveStoreInfo(StoreInfo(" 행복폰 ", "02-123-4567 ", " 홍길동"))
        assertEquals(StoreInfo("행복폰", "02-123-4567", "홍길동"), repo.storeInfo.first())

        // The first call seeds defaults, including plan rules; the choices made next must survive
        // the second call.
        repo.ensureDefaults()
        repo.setMonthMode(MonthMode.MONTH_START)
        repo.setFontSize(FontSize.LARGE)
        repo.setOnboarded()
        // Seeding runs once, so it does not reset the month mode chosen afterwards.
        repo.ensureDefaults()
        assertEquals(MonthMode.MONTH_START, repo.monthMode.first())
        assertEquals(FontSize.LARGE, repo.fontSize.first())
        assertTrue(repo.onboarded.first())
        // The seeded plan rules come back ordered by carrier: KT, LGU, SKT.
        assertEquals(listOf(Carrier.KT, Carrier.LGU, Carrier.SKT), repo.planRules.first().map { it.carrier })
    }

    @Test
    fun smsLogMarksKeysPerModeAndResolvesFailures() = runBlocking {
        // Messages differ only by ref, which gives each its own key.
        fun sms(ref: Long) = OutgoingSms(7, "김철수", "010-1234-5678", ScheduleItem.Type.ADDON_CANCEL, ref, planDate, "안내")
        val a = sms(1)
        val b = sms(2)
        repo.logSms(a, "010-1234-5678", "안내", testMode = false, error = "전송 실패")
        repo.logSms(b, "010-1234-5678", "안내", testMode = false, error = "전송 실패")
        // Failed sends do not count as sent.
        assertEquals(emptySet<String>(), repo.sentKeys(false))

        // A test-mode send neither marks live keys nor resolves live failures.
        repo.logSms(a, "010-9999-0000", "안내", testMode = true, error = null)
        assertEquals(setOf(a.key), repo.sentKeys(true))
        assertEquals(emptySet<String>(), repo.sentKeys(false))

        // Dismissing resolves b's failure, which then counts as sent without a successful send.
        repo.dismissFailure(repo.smsLogs.first().single { it.smsKey == b.key }.id)
        // A later live success for a resolves its earlier failure.
        repo.logSms(a, "010-1234-5678", "안내", testMode = false, error = null)
        assertEquals(setOf(a.key, b.key), repo.sentKeys(false))
        val live = repo.smsLogs.first().filter { !it.testMode }
        // Every live row is now either a success or resolved.
        assertTrue(live.all { it.success || it.resolved })
        // The resolved failure keeps its original error text.
        assertEquals("전송 실패", live.first { !it.success && it.smsKey == a.key }.error)
    }
}
