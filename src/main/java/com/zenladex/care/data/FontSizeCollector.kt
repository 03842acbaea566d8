/*
 * Picks the font size setting out of each settings list and emits the matching FontSize.
 */
package com.zenladex.care.data

import com.zenladex.care.ui.theme.FontSize
import kotlinx.coroutines.flow.FlowCollector

class FontSizeCollector(
    private val downstream: FlowCollector<FontSize>,
) : FlowCollector<List<SettingEntity>> {
    override suspend fun emit(value: List<SettingEntity>) {
        val name =
            value.firstOrNull {
                // Only the first entry with this key counts.
                it.key == "font_size"
            }
                ?.value
        // Matching is exact, so a missing key, a null value or an unknown name all give NORMAL.
        downstream.emit(FontSize.entries.firstOrNull { it.name == name } ?: FontSize.NORMAL)
    }
}
