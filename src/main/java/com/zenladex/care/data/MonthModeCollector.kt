/*
 * Maps each emitted settings list to one MonthMode by exact, case-sensitive enum-name match.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.MonthMode
import kotlinx.coroutines.flow.FlowCollector

class MonthModeCollector(private val downstream: FlowCollector<MonthMode>) :
    FlowCollector<List<SettingEntity>> {
    override suspend fun emit(value: List<SettingEntity>) {
        // Only the first row with this key counts; later duplicates are ignored.
        val raw = value.firstOrNull { it.key == "month_mode" }?.value
        // Missing or unknown values fall back to AFTER_MONTH_END
        downstream.emit(MonthMode.entries.firstOrNull { it.name == raw } ?: MonthMode.AFTER_MONTH_END)
    }
}
