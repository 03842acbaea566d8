/*
 * Draws one lazy-list row from the entry at the given index of a shared mixed list.
 */
package com.zenladex.care.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.SmsLogEntity

class FailedSmsItem(private val items: List<Any>, private val repo: CareRepository) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if that entry is not an SmsLogEntity.
        FailedSmsCard(items.get(index) as SmsLogEntity, repo)
    }
}
