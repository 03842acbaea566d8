/*
 * Adapts a flow of stored plan rule entity lists into a flow of domain PlanChangeRule lists.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.PlanChangeRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 전체 규칙 목록 관찰. */
class PlanRuleFlow(
    private val source: Flow<List<PlanRuleEntity>>,
) : Flow<List<PlanChangeRule>> {
    override suspend fun collect(collector: FlowCollector<List<PlanChangeRule>>) {
        // Each collect call collects source again, wrapping the caller's collector so every list
        // is mapped before it arrives.
        source.collect(
            PlanRuleMapCollector(
                downstream = collector,
            ),
        )
    }
}
