package com.zenladex.care.ui.today

import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.Task
import kotlinx.coroutines.CoroutineScope

/** 완료 토글 — coroutine 안에서 저장소에 완료 상태를 반영 (suspend lambda로 명시). */
internal class TaskRowDoneUpdate(
    private val repo: CareRepository,
    private val task: Task,
    private val done: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; an exception thrown by setDone reaches the calling coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        repo.setDone(task, done)
    }
}
