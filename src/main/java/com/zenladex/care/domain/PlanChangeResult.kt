package com.zenladex.care.domain

import java.time.LocalDate

/**
 * 요금제 변경 가능일 계산 결과.
 */
data class PlanChangeResult(
    /** 실제로 알림을 보내야 할 기준일 */
    val date: LocalDate,
    /** 왜 이 날짜인지 */
    val kind: Kind,
    /** 선택약정 기준으로 계산한 날짜 */
    val selectiveDate: LocalDate,
    /** 과오납이 없음으로 확인되면 0, 그 외에는 null */
    val subsidyDiff: Long?,
) {
    /** NONE이 아니면 알림이 필요하다 */
    val needed: Boolean get() = kind != Kind.NONE

    /**
     * PlanChangeCalculator never returns NONE, and needed is false only for that kind.
     */
    enum class Kind {
        SELECTIVE,      // 선택약정이 기준
        NO_DIFF,        // 과오납 없음 → 선택약정 기준일
        HAS_DIFF,       // 과오납 있음 → 지원금 기준일
        UNKNOWN,        // 과오납 미확인 → 지원금 기준일
        EXTRA_SUPPORT,  // 추가지원금 있음 → 지원금 기준일
        NONE,           // 알림 불필요
    }

    /**
     * date and selectiveDate both hold the activation day here, so neither is a computed schedule
     * date.
     */
    companion object {
        /** 알림이 필요 없는 경우 — 기준일은 개통일을 그대로 채워 둔다. */
        fun none(activation: LocalDate): PlanChangeResult =
            PlanChangeResult(
                date = activation,
                kind = Kind.NONE,
                selectiveDate = activation,
                subsidyDiff = null,
            )
    }
}
