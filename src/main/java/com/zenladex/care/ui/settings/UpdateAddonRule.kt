/*
 * Saves the edited addon rule by passing it unchanged to repository.saveAddonRule.
 */
package com.zenladex.care.ui.settings

import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.AddonRule

suspend fun updateAddonRule(
    repository: CareRepository,
    updated: AddonRule,
) {
    repository.saveAddonRule(updated)
}
