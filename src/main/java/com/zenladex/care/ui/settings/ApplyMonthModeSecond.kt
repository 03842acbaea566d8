/*
 * Has the same body as applyMonthModeFirst and forwards the mode to repository.setMonthMode
 * unchanged.
 */
package com.zenladex.care.ui.settings

import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.MonthMode

suspend fun applyMonthModeSecond(
    repository: CareRepository,
    mode: MonthMode,
) {
    repository.setMonthMode(mode)
}
