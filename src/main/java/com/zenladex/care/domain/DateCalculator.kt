package com.zenladex.care.domain

import java.time.LocalDate
import java.time.YearMonth

/** 요금제 변경 시점 계산 */
object DateCalculator {

    /**
     * 가장 빠른 변경 가능일.
     * @param activation 개통일/기준일 (사업자별 규칙 기준 시작점)
     * @param period 유지 기간 (DAYS 또는 MONTHS)
     * @param mode 월 단위일 때 월 해석
     */
    fun availableFrom(
        activation: LocalDate,
        period: Period,
        mode: MonthMode,
    ): LocalDate = when (period) {
        is Period.Days -> activation.plusDays(period.value.toLong())
        is Period.Months -> {
            val startYm = YearMonth.from(activation)
            when (mode) {
                // One extra month so the last month is kept to its end: October activation, 3
                // months gives February 1.
                MonthMode.AFTER_MONTH_END -> startYm.plusMonths(period.value.toLong() + 1).atDay(1)
                // October activation with 3 months gives January 1; activation day is ignored.
                MonthMode.MONTH_START -> startYm.plusMonths(period.value.toLong()).atDay(1)
            }
        }
    }
}
