package com.zenladex.care.domain

/**
 * '몇 개월' 해석 모드.
 * - 모드1: 말일까지 유지 후 다음 달 1일
 * - 모드2: 해당 월 1일부터
 */
enum class MonthMode(val label: String, val example: String) {
    /**
     * One month later than MONTH_START; both land on day 1.
     */
    AFTER_MONTH_END(
        "① 말일까지 유지 후 다음 달 1일",
        "10월 개통, M+3 → 1월 말일까지 유지 → 2월 1일부터",
    ),
    MONTH_START(
        "② 해당 월 1일부터",
        "10월 개통, M+3 → 1월 1일부터",
    ),
}
