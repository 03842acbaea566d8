package com.zenladex.care.domain

import java.time.LocalDate

/** 고객별 관리 일정 한 건. */
data class ScheduleItem(
    val date: LocalDate,
    val type: Type,
    val title: String,
) {
    /**
     * SmsPlanner also uses these types to choose each message's template.
     */
    enum class Type { THANKS, PLAN_CHANGE, ADDON_CANCEL, CONTRACT_END }
}
