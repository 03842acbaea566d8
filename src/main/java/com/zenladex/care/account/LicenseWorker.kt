package com.zenladex.care.account

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenladex.care.sms.Notifier

/**
 * Background re-check of account status.
 * - Another phone registered this account → notify "다른 폰에서 로그인했어요".
 * - Check failed                           → retry later.
 * - Anything else                          → leave things alone.
 */
class LicenseWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Same check CareApp runs on every app start.
        when (val check = License.silentCheck(applicationContext)) {
            is License.Check.OtherDevice -> {
                Notifier.show(
                    applicationContext,
                    21,
                    "다른 폰에서 로그인했어요",
                    "이 계정이 다른 폰으로 옮겨져 이 폰의 자동 문자를 멈췄어요. " +
                        "이 폰에서 계속 쓰려면 ⚙️설정 → 계정에서 다시 로그인하세요.",
                )
            }
            is License.Check.Failed -> return Result.retry()
            else -> Unit
        }
        // OtherDevice and every other non-failed result end as success, so only Failed asks
        // WorkManager to retry.
        return Result.success()
    }
}
