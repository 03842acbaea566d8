package com.zenladex.care.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenladex.care.CareApp
import com.zenladex.care.data.SettingEntity
import java.time.LocalDateTime

/**
 * 드라이브 백업 작업. 화면 없이 토큰을 받아 백업 파일을 만들고 드라이브 앱 전용 공간에 올린다.
 * 올리기까지 끝나야 마지막 드라이브 백업 시각을 적는다. 실패하면 WorkManager가 나중에 다시 돌린다.
 */
class DriveBackupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val uploaded = runCatching {
            // 동의 화면이 필요하면 토큰이 없다. 그때도 실패로 보고 다시 시도한다.
            val token = DriveBackup.authorize(applicationContext).accessToken ?: error("no Drive token")
            val (file, _) = Backup.create(applicationContext)
            DriveBackup.upload(token, file)
        }.isSuccess
        if (!uploaded) return Result.retry()
        (applicationContext as CareApp).database.dao()
            .putSetting(SettingEntity(DriveBackup.KEY_LAST, LocalDateTime.now().toString()))
        return Result.success()
    }
}
