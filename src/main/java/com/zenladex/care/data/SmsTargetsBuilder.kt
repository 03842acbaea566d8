/*
 * Builds one SmsTarget per customer in input order, attaching that customer's addon rows.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.SmsTarget

/** 고객+부가 엔티티를 SmsTarget 으로 조립. */
internal suspend fun buildSmsTargets(
    customers: List<CustomerEntity>,
    addons: List<CustomerAddonEntity>,
): List<SmsTarget> {
    // Addons whose customerId matches no customer are dropped.
    val byCust = addons.groupBy { it.customerId }
    // With two customers and addons only for the first, the second gets an empty addons list.
    return customers.map { c ->
        SmsTarget(
            customerId = c.id,
            name = c.name,
            phone = c.phone,
            smsConsent = c.smsConsent,
            activationDate = c.activationDate,
            targetPlan = c.targetPlan,
            planChangeDate = c.planChangeDate,
            // 변경 완료이거나 변경 종류가 "NONE" 이면 완료로 본다
            planChangeDone = c.planChangeDone || c.planChangeKind == "NONE",
            addons = (byCust[c.id] ?: emptyList()).map {
                // Addons keep their input order within each customer.
                SmsTarget.Addon(id = it.id, name = it.name, dueDate = it.dueDate, done = it.done)
            },
        )
    }
}
