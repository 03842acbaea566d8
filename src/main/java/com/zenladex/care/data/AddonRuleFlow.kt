/*
 * Adapts a flow of stored addon rule entity lists into a flow of domain AddonRule lists.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.AddonRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 부가서비스 규칙 목록 관찰. */
class AddonRuleFlow(
    private val source: Flow<List<AddonRuleEntity>>,
) : Flow<List<AddonRule>> {
    override suspend fun collect(collector: FlowCollector<List<AddonRule>>) {
        // Each collect call collects source again, wrapping the caller's collector so every list
        // is mapped before it arrives.
        source.collect(
            AddonRuleMapCollector(
                downstream = collector,
            ),
        )
    }
}
