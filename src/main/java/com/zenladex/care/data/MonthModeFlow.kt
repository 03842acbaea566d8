/*
 * On each collect, re-collects the settings source and forwards one MonthMode per list via
 * MonthModeCollector.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.MonthMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonthModeFlow(private val source: Flow<List<SettingEntity>>) : Flow<MonthMode> {
    override suspend fun collect(collector: FlowCollector<MonthMode>) {
        source.collect(MonthModeCollector(downstream = collector))
    }
}
