/*
 * Polls the server for the results of open voice calls. VoiceSync applies them to local rows. The
 * worker then either schedules another check in 10 minutes with the next round or, once no call is
 * open, posts one summary notification. The round number travels through input data so
 * VoiceScheduler can stop the chain.
 */
package com.zenladex.care.sms

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenladex.care.CareApp
import com.zenladex.care.account.VoiceApi
import com.zenladex.care.domain.VoiceStatus

/** 발송한 안내전화 결과를 조회해 상태를 맞추고, 모두 끝나면 결과를 알립니다. */
class VoiceStatusWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val repo = (applicationContext as CareApp).repository
        val open = repo.openVoiceCalls()
        // With nothing open, the worker skips the server query and does not reschedule, so the
        // chain ends here.
        if (open.isEmpty()) return Result.success()

        val round = inputData.getInt(KEY_ROUND, 0)
        // If the fetch fails, info is null and the sync is skipped, but open calls still trigger
        // another check below.
        val info = VoiceApi.info(applicationContext).getOrNull()?.also { VoiceSync.apply(repo, it) }

        val stillOpen = repo.openVoiceCalls()
        if (stillOpen.isNotEmpty()) {
            VoiceScheduler.checkLater(applicationContext, minutes = 10, round = round + 1)
        } else if (info != null) {
            // 방금 처리된 결과를 집계해서 알림 1건
            val refs = open.map { it.ref }.toSet()
            // Counted over the same merged entries that VoiceSync used to close the calls.
            val results = (info.records + info.results).associateBy { it.ref }.values.filter { it.ref in refs }
            val done = results.count { it.status == VoiceStatus.DONE }
            val failed = results.count { it.status == VoiceStatus.FAILED }
            // For example, 3 done and 0 failed yields only the connected count; the failed segment
            // is added only when failed > 0.
            val body = "연결 ${done}건" + if (failed > 0) " · 연결 안 됨 ${failed}건" else ""
            Notifier.show(applicationContext, 4, "📞 전화 안내 결과: $body",
                if (failed > 0) "연결이 안 된 전화는 포인트를 돌려받았어요. 오늘 화면에서 고객을 확인해 주세요."
                else "남은 포인트는 ⚙️설정 → 📞 전화 안내에서 볼 수 있어요.")
        }
        return Result.success()
    }

    companion object {
        const val KEY_ROUND = "round"
    }
}
