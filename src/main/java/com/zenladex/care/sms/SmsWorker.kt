package com.zenladex.care.sms

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * 문자 발송 작업. 입력에 키가 없으면 발송 시간의 하루치, 있으면 그 키의 문자만 보낸다.
 * 시스템이 도중에 멈추면 WorkManager가 다시 돌리고, 이미 보낸 문자는 기록으로 걸러진다.
 */
class SmsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        SmsScheduler.run(applicationContext, inputData.getStringArray(SmsScheduler.KEY_KEYS)?.toList())
        return Result.success()
    }
}
