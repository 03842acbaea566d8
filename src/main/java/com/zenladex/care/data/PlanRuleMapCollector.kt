package com.zenladex.care.data

import com.zenladex.care.domain.PlanChangeRule
import kotlinx.coroutines.flow.FlowCollector

class PlanRuleMapCollector(
    private val downstream: FlowCollector<List<PlanChangeRule>>,
) : FlowCollector<List<PlanRuleEntity>> {
    override suspend fun emit(value: List<PlanRuleEntity>) {
        // An empty list goes out empty.
        downstream.emit(value.map { it.toDomain() })
    }
}
