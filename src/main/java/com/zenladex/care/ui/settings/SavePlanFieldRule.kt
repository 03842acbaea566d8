/*
 * Combines the plan field with the period through field.with and saves the result as a plan rule.
 */
package com.zenladex.care.ui.settings

import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.Period

suspend fun savePlanFieldRule(
    repository: CareRepository,
    field: PlanField,
    period: Period,
) {
    repository.savePlanRule(field.with(period))
}
