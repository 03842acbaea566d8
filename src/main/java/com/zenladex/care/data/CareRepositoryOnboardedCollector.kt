/*
 * Maps each emitted list of setting rows to true when any row has the key "onboarded"; an empty
 * list yields false.
 */
package com.zenladex.care.data

import kotlinx.coroutines.flow.FlowCollector

internal class CareRepositoryOnboardedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<List<SettingEntity>> {
    override suspend fun emit(value: List<SettingEntity>) {
        downstream.emit(value.any { it.key == "onboarded" })
    }
}
