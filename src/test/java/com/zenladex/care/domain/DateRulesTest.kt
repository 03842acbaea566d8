/*
 * Tests the date rules with fixed inputs: DateCalculator.availableFrom for day and month periods
 * under both month modes, PlanChangeCalculator's choice of date and kind for each kind of support,
 * ScheduleBuilder's sorted list of messages, and the Korean text helpers for dates, plan messages
 * and won amounts. Each expected value is worked out from October 15 and the SKT rule below.
 */
package com.zenladex.care.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** DateCalculator, PlanChangeCalculator, ScheduleBuilder and the Korean date texts. */
class DateRulesTest {
    private val oct15 = LocalDate.of(2024, 10, 15)
    /**
     * The tests use this rule as 186 days for a subsidy, three months for selective support and
     * 100 days for extra support.
     */
    private val rule = PlanChangeRule(Carrier.SKT, Period.Days(186), Period.Months(3), Period.Days(100))

    @Test
    fun availableFromCountsDaysAndTwoMonthModes() {
        // A day period just adds days: October 15 plus 10 is October 25, whatever the month mode.
        assertEquals(LocalDate.of(2024, 10, 25), DateCalculator.availableFrom(oct15, Period.Days(10), MonthMode.MONTH_START))
        // October 15 plus three months is January 15; AFTER_MONTH_END moves it to the first day of
        // the next month, February 1.
        assertEquals(LocalDate.of(2025, 2, 1), DateCalculator.availableFrom(oct15, Period.Months(3), MonthMode.AFTER_MONTH_END))
        // MONTH_START moves the same January 15 back to January 1.
        assertEquals(LocalDate.of(2025, 1, 1), DateCalculator.availableFrom(oct15, Period.Months(3), MonthMode.MONTH_START))
    }

    @Test
    fun planChangeDatePerSupportKind() {
        val mode = MonthMode.AFTER_MONTH_END
        // The selective date is three months after month end, as in the test above.
        val selective = LocalDate.of(2025, 2, 1)
        // 186 days after October 15 is April 19 of the next year.
        val subsidy = oct15.plusDays(186)
        // 100 days after October 15 is January 23.
        val extra = oct15.plusDays(100)
        fun calc(type: SupportType, extraSupport: Boolean, diff: Boolean?) =
            PlanChangeCalculator.calculate(oct15, type, extraSupport, diff, rule, mode)

        // For selective support, a known difference makes no change; the date is the selective
        // one.
        assertEquals(PlanChangeResult(selective, PlanChangeResult.Kind.SELECTIVE, selective, null), calc(SupportType.SELECTIVE, false, true))
        // With extra support, selective support waits the 100 days.
        assertEquals(PlanChangeResult(extra, PlanChangeResult.Kind.SELECTIVE, extra, null), calc(SupportType.SELECTIVE, true, null))
        // Extra support wins over a known difference.
        assertEquals(PlanChangeResult(subsidy, PlanChangeResult.Kind.EXTRA_SUPPORT, selective, null), calc(SupportType.SUBSIDY, true, false))
        // No difference means changing on the selective date, with a difference of 0 recorded.
        assertEquals(PlanChangeResult(selective, PlanChangeResult.Kind.NO_DIFF, selective, 0L), calc(SupportType.SUBSIDY, false, false))
        // A known difference, like an unknown one on the next line, waits for the subsidy date and
        // keeps the selective date for the message.
        assertEquals(PlanChangeResult(subsidy, PlanChangeResult.Kind.HAS_DIFF, selective, null), calc(SupportType.SUBSIDY, false, true))
        assertEquals(PlanChangeResult(subsidy, PlanChangeResult.Kind.UNKNOWN, selective, null), calc(SupportType.SUBSIDY, false, null))
    }

    @Test
    fun scheduleIsSortedAndLeavesOutPlanChangeWhenNoneIsNeeded() {
        val addon = AddonRule(carrier = Carrier.SKT, name = "보험", period = Period.Months(1))
        // A known difference with the plan change on April 19.
        val plan = PlanChangeResult(LocalDate.of(2025, 4, 19), PlanChangeResult.Kind.HAS_DIFF, oct15, null)
        // The target plan is passed with spaces, and the expected title shows them trimmed.
        val items = ScheduleBuilder.build(oct15, " 5G 슬림 ", plan, listOf(addon), MonthMode.AFTER_MONTH_END)
        assertEquals(
            listOf(
                ScheduleItem(oct15, ScheduleItem.Type.THANKS, "개통 감사 안내"),
                ScheduleItem(LocalDate.of(2024, 12, 1), ScheduleItem.Type.ADDON_CANCEL, "보험 해지 가능"),
                ScheduleItem(LocalDate.of(2025, 4, 19), ScheduleItem.Type.PLAN_CHANGE, "요금제 변경 → 5G 슬림"),
                ScheduleItem(LocalDate.of(2026, 10, 15), ScheduleItem.Type.CONTRACT_END, "약정 만료 · 기기 변경 안내"),
            ),
            items,
        )
        // With PlanChangeResult.none there is no plan item and no title with an arrow, even with
        // no target plan.
        val none = ScheduleBuilder.build(oct15, "", PlanChangeResult.none(oct15), emptyList(), MonthMode.MONTH_START)
        assertFalse(none.any { it.type == ScheduleItem.Type.PLAN_CHANGE })
        assertNull(none.firstOrNull { it.title.contains("→") })
    }

    @Test
    fun koreanDatesAndMessages() {
        val today = LocalDate.of(2025, 1, 2)
        // A date in the same year as today is shown without the year; a date in another year
        // includes it.
        assertEquals("1월 6일(월)", LocalDate.of(2025, 1, 6).korean(today))
        assertEquals("2024년 12월 29일(일)", LocalDate.of(2024, 12, 29).korean(today))
        val diff = PlanChangeResult(LocalDate.of(2025, 4, 19), PlanChangeResult.Kind.HAS_DIFF, LocalDate.of(2025, 2, 1), null)
        // The message names both dates, each formatted relative to today.
        assertEquals("공시 차액 있음 · 공시지원금 기준 4월 19일(토)부터 변경 (2월 1일(토)에 바꾸면 차액 발생)", diff.message(today))
        assertEquals("요금제 변경 필요 없음", PlanChangeResult.none(today).message(today))
        // Won amounts get thousands separators.
        assertEquals("1,234,567원", 1234567L.won())
    }
}
