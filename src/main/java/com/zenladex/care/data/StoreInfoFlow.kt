/*
 * On each collect, re-collects the settings source and forwards one StoreInfo per list via
 * StoreInfoCollector.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.StoreInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoreInfoFlow(private val source: Flow<List<SettingEntity>>) : Flow<StoreInfo> {
    override suspend fun collect(collector: FlowCollector<StoreInfo>) {
        source.collect(StoreInfoCollector(downstream = collector))
    }
}
