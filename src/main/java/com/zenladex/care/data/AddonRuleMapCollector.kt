package com.zenladex.care.data

import com.zenladex.care.domain.AddonRule
import kotlinx.coroutines.flow.FlowCollector

class AddonRuleMapCollector(
    private val downstream: FlowCollector<List<AddonRule>>,
) : FlowCollector<List<AddonRuleEntity>> {
    override suspend fun emit(value: List<AddonRuleEntity>) {
        // An empty list goes out empty.
        downstream.emit(value.map { it.toDomain() })
    }
}
