/*
 * Converts add-on rules and plan-change rules between domain objects and entity rows. Each Period
 * is flattened into a type column and a value column, and Period.of rebuilds it on the way back.
 * Carrier is stored by its name and restored with Carrier.valueOf.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.AddonRule
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.Period
import com.zenladex.care.domain.PlanChangeRule
import com.zenladex.care.domain.type

internal fun AddonRuleEntity.toDomain() = AddonRule(
    id = id,
    carrier = Carrier.valueOf(carrier),
    name = name,
    period = Period.of(periodType, periodValue)
)

internal fun AddonRule.toEntity() = AddonRuleEntity(
    id = id,
    carrier = carrier.name,
    name = name,
    periodType = period.type,
    periodValue = period.value
)

/**
 * Each of the three periods has its own type and value column pair, so toEntity must write the
 * same pairs that this reads.
 */
internal fun PlanRuleEntity.toDomain() = PlanChangeRule(
    carrier = Carrier.valueOf(carrier),
    subsidy = Period.of(subsidyType, subsidyValue),
    selective = Period.of(selectiveType, selectiveValue),
    extraSupport = Period.of(extraType, extraValue)
)

internal fun PlanChangeRule.toEntity() = PlanRuleEntity(
    carrier = carrier.name,
    subsidyType = subsidy.type,
    subsidyValue = subsidy.value,
    selectiveType = selective.type,
    selectiveValue = selective.value,
    extraType = extraSupport.type,
    extraValue = extraSupport.value
)
