package com.zenladex.care.ui.today

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenladex.care.domain.OutgoingSms

/**
 * 수동 발송 대기열 상태. [index]가 대기열 끝에 닿기 전까지 진행 중으로 본다.
 */
internal class ManualSendState {
    var queue by mutableStateOf<List<OutgoingSms>>(emptyList())
    var index by mutableStateOf(0)
    var waiting by mutableStateOf(false)
    /**
     * Running only while index < queue.size, so an empty queue is never running.
     */
    val running: Boolean get() = index < queue.size
}
