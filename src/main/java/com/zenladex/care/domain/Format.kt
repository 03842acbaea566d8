/*
 * Builds Korean display text: dates with a weekday, won amounts, and a one-line notice for each
 * PlanChangeResult kind. The year is dropped when it equals today's, so message passes its today
 * to every date.
 */
package com.zenladex.care.domain

import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

/**
 * Indexed by dayOfWeek.value - 1, since java.time numbers Monday 1 through Sunday 7.
 */
private val WEEKDAY = arrayOf("월", "화", "수", "목", "금", "토", "일")

/** 다른 해라면 연도를 붙임 */
fun LocalDate.korean(today: LocalDate = LocalDate.now()): String {
    val monthDay = "${monthValue}월 ${dayOfMonth}일(${WEEKDAY[dayOfWeek.value - 1]})"
    return if (year == today.year) monthDay else "${year}년 $monthDay"
}

/**
 * Adds Korean digit grouping, e.g. 1234567 becomes "1,234,567원".
 */
fun Long.won(): String =
    NumberFormat.getNumberInstance(Locale.KOREA).format(this) + "원"

/** 요금제 변경 가능 시점을 상태에 맞는 한 줄 안내로 */
fun PlanChangeResult.message(today: LocalDate = LocalDate.now()): String = when (kind) {
    PlanChangeResult.Kind.SELECTIVE ->
        "선택약정 기준 ${date.korean(today)}부터 변경 가능"
    PlanChangeResult.Kind.NO_DIFF ->
        "공시 차액 없음 · 선택약정 기준 ${date.korean(today)}부터 변경 가능"
    // Only HAS_DIFF also formats selectiveDate, the date whose change the text says causes a
    // difference.
    PlanChangeResult.Kind.HAS_DIFF ->
        "공시 차액 있음 · 공시지원금 기준 ${date.korean(today)}부터 변경 " +
                "(${selectiveDate.korean(today)}에 바꾸면 차액 발생)"
    PlanChangeResult.Kind.EXTRA_SUPPORT ->
        "추가지원금 받음 · 공시지원금 기준 ${date.korean(today)}부터 변경"
    PlanChangeResult.Kind.NONE -> "요금제 변경 필요 없음"
    PlanChangeResult.Kind.UNKNOWN ->
        "공시 차액 여부 미확인 · 공시지원금 기준 ${date.korean(today)}부터 변경"
}
