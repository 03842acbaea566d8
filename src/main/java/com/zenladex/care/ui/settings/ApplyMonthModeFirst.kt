/*
 * Passes the chosen month mode straight to the repository, suspending until the call returns.
 */
package com.zenladex.care.ui.settings

import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.MonthMode

suspend fun applyMonthModeFirst(
    repository: CareRepository,
    mode: MonthMode,
) {
    repository.setMonthMode(mode)
}
