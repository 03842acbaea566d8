/*
 * Adapts a flow of setting-row lists into a Boolean flow: collecting it collects upstream through
 * CareRepositoryOnboardedCollector.
 */
package com.zenladex.care.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether onboarding has been completed. */
internal class CareRepositoryOnboardedFlow(
    private val upstream: Flow<List<SettingEntity>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CareRepositoryOnboardedCollector(collector))
    }
}
