/*
 * Hands the given addon rule to the repository's delete call, suspending until it completes.
 */
package com.zenladex.care.ui.settings

import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.AddonRule

suspend fun deleteAddonRuleAction(
    repository: CareRepository,
    addon: AddonRule,
) {
    repository.deleteAddonRule(addon)
}
