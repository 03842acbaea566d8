/*
 * Draws one lazy-list row by handing the Task at the given index to TaskRow with only the
 * repository and open callback.
 */
package com.zenladex.care.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.data.Task

class TodayTaskItem(private val items: List<Any>, private val repo: CareRepository, private val onOpen: Function1<CustomerEntity, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if that entry is not a Task.
        TaskRow(items.get(index) as Task, repo, onOpen)
    }
}
