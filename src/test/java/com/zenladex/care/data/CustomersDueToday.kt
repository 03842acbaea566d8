package com.zenladex.care.data

import com.zenladex.care.domain.MonthMode
import com.zenladex.care.domain.PlanChangeResult
import java.time.LocalDate

/** Saves an SKT customer, opened six months ago, whose plan may be changed [today]; returns its id. */
suspend fun CareRepository.saveCustomerDueToday(name: String, phone: String, today: LocalDate, memo: String = "") =
    saveCustomer(
        CustomerEntity(
            name = name, phone = phone, carrier = "SKT", activationDate = today.minusMonths(6),
            supportType = "SELECTIVE", extraSupport = false, openPlan = "5G 프리미어", targetPlan = "5G 슬림",
            openSubsidy = null, targetSubsidy = null, smsConsent = true, memo = memo,
            planChangeDate = today, selectiveDate = today, planChangeKind = "", subsidyDiff = null,
        ),
        PlanChangeResult(today, PlanChangeResult.Kind.SELECTIVE, today, 0), emptyList(), MonthMode.AFTER_MONTH_END,
    )
