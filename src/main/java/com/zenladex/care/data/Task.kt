/*
 * Turns customers and their add-ons into one sorted schedule of tasks. Each task is a plan change
 * when it has no add-on, or an add-on cancellation otherwise, and takes its date and done flag
 * from that source; build groups add-ons by customer, then adds each customer's tasks and sorts
 * them all.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.ScheduleItem
import java.time.LocalDate

/** 고객 단위 일정 항목 — 요금제 변경 or 부가서비스 해지예정. */
data class Task(val customer: CustomerEntity, val addon: CustomerAddonEntity?) {
    val type: ScheduleItem.Type =
        if (addon == null) ScheduleItem.Type.PLAN_CHANGE else ScheduleItem.Type.ADDON_CANCEL

    val date: LocalDate =
        addon?.dueDate ?: customer.planChangeDate

    val done: Boolean =
        if (addon != null) addon.done else customer.planChangeDone

    /** 고객 ID + 부가서비스 ID로 결정적 키 생성 */
    val key: String = "${customer.id}-${addon?.id ?: "plan"}"

    /** 표시용 제목 */
    val title: String = when {
        addon != null -> "${addon.name} 해지"
        customer.targetPlan.isNotEmpty() -> "요금제 변경 → ${customer.targetPlan}"
        else -> "요금제 변경"
    }

    companion object {
        /** 고객 요금제 태스크 — planChangeKind="NONE"이면 미등록 → 빈 목록 반환. */
        fun planTask(c: CustomerEntity): List<Task> =
            if (c.planChangeKind == "NONE") emptyList() else listOf(Task(c, null))

        fun build(customers: List<CustomerEntity>, addons: List<CustomerAddonEntity>): List<Task> {
            // 고객 ID별로 부가서비스를 묶음
            val addonsByCustomer = LinkedHashMap<Long, MutableList<CustomerAddonEntity>>()
            for (a in addons) {
                // Add-ons whose customerId matches no listed customer are never looked up below,
                // so they produce no task.
                addonsByCustomer.getOrPut(a.customerId) { mutableListOf() }.add(a)
            }
            val result = mutableListOf<Task>()
            for (c in customers) {
                result += planTask(c)
                result += (addonsByCustomer[c.id] ?: emptyList()).map { Task(c, it) }
            }
            // sortedWith is stable, so tasks with equal date and name keep insertion order: a
            // customer's plan task stays before its add-ons.
            return result.sortedWith(compareBy({ it.date }, { it.customer.name }))
        }
    }
}
