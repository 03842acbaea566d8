/*
 * PlanField picks one of three Period slots of a PlanChangeRule by which, then labels that slot,
 * reads it, or writes it.
 */
package com.zenladex.care.ui.settings

import com.zenladex.care.domain.Period
import com.zenladex.care.domain.PlanChangeRule

// which: 0 = subsidy, 1 = selective, anything else = extra support
data class PlanField(val rule: PlanChangeRule, val which: Int) {
    val title: String get() = rule.carrier.label + " · " + when (which) { 0 -> "공시지원금"; 1 -> "선택약정"; else -> "추가지원금 받은 경우" }
    /**
     * Any which besides 0 and 1, such as 5, selects extraSupport, as in title and with.
     */
    val period: Period get() = when (which) { 0 -> rule.subsidy; 1 -> rule.selective; else -> rule.extraSupport }
    /**
     * Returns rule.copy with only the selected slot set to period.
     */
    fun with(period: Period) = when (which) { 0 -> rule.copy(subsidy = period); 1 -> rule.copy(selective = period); else -> rule.copy(extraSupport = period) }
}
