/*
 * Builds one customer's care schedule from the activation date: a thanks notice, one
 * cancel-eligible item per add-on, a plan change only when needed, and the contract end, sorted by
 * date.
 */
package com.zenladex.care.domain

import java.time.LocalDate

/** 고객 정보로부터 관리 일정을 만든다. */
object ScheduleBuilder {
    const val CONTRACT_MONTHS = 24L

    /**
     * Adds 24 months, clamping to month end, so 2024-02-29 becomes 2026-02-28; SmsPlanner reuses
     * this for contract end texts.
     */
    fun contractEnd(activation: LocalDate): LocalDate =
        activation.plusMonths(CONTRACT_MONTHS)

    fun build(
        activation: LocalDate,
        targetPlan: String,
        planChange: PlanChangeResult,
        addons: List<AddonRule>,
        mode: MonthMode,
    ): List<ScheduleItem> {
        val items = mutableListOf<ScheduleItem>()

        items += ScheduleItem(activation, ScheduleItem.Type.THANKS, "개통 감사 안내")

        for (addon in addons) {
            items += ScheduleItem(
                date = DateCalculator.availableFrom(activation, addon.period, mode),
                type = ScheduleItem.Type.ADDON_CANCEL,
                title = "${addon.name} 해지 가능",
            )
        }

        // A blank or whitespace-only plan name falls back to the title without an arrow.
        val plan = targetPlan.trim()
        if (planChange.needed) {
            items += ScheduleItem(
                date = planChange.date,
                type = ScheduleItem.Type.PLAN_CHANGE,
                title = if (plan.isEmpty()) "요금제 변경" else "요금제 변경 → $plan",
            )
        }

        items += ScheduleItem(
            date = contractEnd(activation),
            type = ScheduleItem.Type.CONTRACT_END,
            title = "약정 만료 · 기기 변경 안내",
        )

        // The sort is stable, so same-day items keep insertion order: thanks, add-ons, plan
        // change, contract end.
        return items.sortedBy { it.date }
    }
}
