/*
 * Draws one lazy-list row for an upcoming task, calling TaskRow with false and true as its fourth
 * and fifth arguments.
 */
package com.zenladex.care.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.data.Task

class UpcomingTaskItem(private val items: List<Any>, private val repo: CareRepository, private val onOpen: Function1<CustomerEntity, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws for a non-Task entry.
        TaskRow(items.get(index) as Task, repo, onOpen, false, true)
    }
}
