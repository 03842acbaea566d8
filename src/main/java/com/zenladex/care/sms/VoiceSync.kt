/*
 * Reconciles local open voice calls with the server's answer. Records and results are merged by
 * ref, and a result wins over a record with the same ref because associateBy keeps the last entry.
 * A call whose server status differs is overwritten with the server fields. A call with no server
 * entry for over a day is marked ERROR.
 */
package com.zenladex.care.sms

import com.zenladex.care.account.VoiceApi
import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.VoiceStatus

/** 안내전화 상태를 서버 조회 결과와 대조해 맞춥니다. */
object VoiceSync {

    suspend fun apply(repo: CareRepository, info: VoiceApi.Info) {
        val byRef = (info.records + info.results).associateBy { it.ref }
        val now = System.currentTimeMillis()
        for (call in repo.openVoiceCalls()) {
            val rec = byRef[call.ref]
            // When the status is equal, the row is left alone and updatedAt is not bumped.
            if (rec != null && rec.status != VoiceStatus.of(call.status)) {
                repo.updateVoiceCall(
                    call.copy(
                        status = rec.status.name,
                        remoteId = rec.id.ifBlank { call.remoteId },
                        listened = rec.listened,
                        seconds = rec.seconds,
                        reason = rec.reason,
                        updatedAt = now,
                    ),
                )
            } else if (rec == null && now - call.createdAt > ONE_DAY) {
                // 서버에 반영되지 않은 지 하루가 지나면 포기 처리
                repo.updateVoiceCall(call.copy(status = "ERROR", reason = "결과를 받지 못함", updatedAt = now))
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, compared against createdAt.
     */
    private const val ONE_DAY = 24 * 60 * 60 * 1000L
}
