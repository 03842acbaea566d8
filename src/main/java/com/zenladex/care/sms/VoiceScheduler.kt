/*
 * Enqueues the WorkManager jobs that place a voice call and later check its result. Both jobs need
 * License.enabled and a connected network. The call job is unique under one name with KEEP, so
 * only one is pending at a time. Status checks use a separate name with REPLACE and carry a round
 * number in their input data.
 */
package com.zenladex.care.sms

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.zenladex.care.account.License
import java.util.concurrent.TimeUnit

/** 안내전화 작업(WorkManager) 예약. */
object VoiceScheduler {

    private const val CALL = "voice_call"
    private const val STATUS = "voice_status"

    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** 지금 즉시 안내전화를 걸 작업 등록 */
    fun callNow(context: Context) {
        if (!License.enabled) return
        val req = OneTimeWorkRequestBuilder<VoiceCallWorker>()
            .setConstraints(network)
            .build()
        // KEEP leaves an already queued or running call job in place and drops this request.
        WorkManager.getInstance(context).enqueueUniqueWork(CALL, ExistingWorkPolicy.KEEP, req)
    }

    /** n분 뒤 결과 확인 작업 등록 (라운드 누적, 최대 12회) */
    fun checkLater(context: Context, minutes: Long, round: Int = 0) {
        // Rounds 0 to 11 get scheduled; at round 12 the retry chain stops.
        if (!License.enabled || round >= 12) return
        val req = OneTimeWorkRequestBuilder<VoiceStatusWorker>()
            .setConstraints(network)
            .setInitialDelay(minutes, TimeUnit.MINUTES)
            .setInputData(Data.Builder().putInt(VoiceStatusWorker.KEY_ROUND, round).build())
            .build()
        // REPLACE cancels any pending check, so only the newest delay and round take effect.
        WorkManager.getInstance(context).enqueueUniqueWork(STATUS, ExistingWorkPolicy.REPLACE, req)
    }

    private const val MAX_ROUNDS = 12
}
