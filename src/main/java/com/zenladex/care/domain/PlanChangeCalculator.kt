package com.zenladex.care.domain

import java.time.LocalDate

/**
 * 요금제 변경 가능일 + 지원금 과오납 알림 여부를 한 번에 결정한다.
 */
object PlanChangeCalculator {
    /**
     * @param activation 개통일
     * @param supportType 선택약정/지원금 type
     * @param extraSupport 추가지원금 여부
     * @param hasSubsidyDiff 기간 중 지원금 과오납 이력 (null=미확인, false=없음, true=있음)
     */
    fun calculate(
        activation: LocalDate,
        supportType: SupportType,
        extraSupport: Boolean,
        hasSubsidyDiff: Boolean?,
        rule: PlanChangeRule,
        mode: MonthMode,
    ): PlanChangeResult {
        // Both dates are computed up front because every non-selective branch reports
        // selectiveDate too.
        val selectiveDate = DateCalculator.availableFrom(activation, rule.selective, mode)
        val subsidyDate = DateCalculator.availableFrom(activation, rule.subsidy, mode)

        // Selective contracts ignore hasSubsidyDiff. With extra support they use the extraSupport
        // period, and selectiveDate mirrors date.
        if (supportType == SupportType.SELECTIVE) {
            val date = if (extraSupport) {
                DateCalculator.availableFrom(activation, rule.extraSupport, mode)
            } else {
                selectiveDate
            }
            return PlanChangeResult(
                date = date,
                kind = PlanChangeResult.Kind.SELECTIVE,
                selectiveDate = date,
                subsidyDiff = null,
            )
        }

        // 추가지원금이 있으면 hasSubsidyDiff보다 우선한다.
        if (extraSupport) {
            return PlanChangeResult(
                date = subsidyDate,
                kind = PlanChangeResult.Kind.EXTRA_SUPPORT,
                selectiveDate = selectiveDate,
                subsidyDiff = null,
            )
        }

        // Only a confirmed false falls back to the selective date. Null is handled like true and
        // uses the subsidy date.
        return when (hasSubsidyDiff) {
            null -> PlanChangeResult(
                date = subsidyDate,
                kind = PlanChangeResult.Kind.UNKNOWN,
                selectiveDate = selectiveDate,
                subsidyDiff = null,
            )
            true -> PlanChangeResult(
                date = subsidyDate,
                kind = PlanChangeResult.Kind.HAS_DIFF,
                selectiveDate = selectiveDate,
                subsidyDiff = null,
            )
            // subsidyDiff is 0 only in this branch. Every other result carries null.
            false -> PlanChangeResult(
                date = selectiveDate,
                kind = PlanChangeResult.Kind.NO_DIFF,
                selectiveDate = selectiveDate,
                subsidyDiff = 0L, // "과오납 없음"을 명시적으로 기록
            )
        }
    }
}
