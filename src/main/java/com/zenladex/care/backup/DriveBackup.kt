package com.zenladex.care.backup

import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.zenladex.care.BuildConfig
import com.zenladex.care.CareApp
import com.zenladex.care.account.await
import com.zenladex.care.data.SettingEntity
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 구글 드라이브 자동 백업.
 *
 * 사장님 구글 드라이브의 앱 전용 공간(appDataFolder)에 하루 한 번 백업 파일을 올리고,
 * 새 폰에서는 같은 계정의 백업 목록에서 하나를 골라 내려받는다.
 * 주소는 BuildConfig.CARE_DRIVE_API (구글의 https://www.googleapis.com 자리).
 */
object DriveBackup {

    private const val WORK = "drive_backup_daily"
    private const val WORK_NOW = "drive_backup_now"
    private const val KEY_ON = "drive_backup_on"
    internal const val KEY_LAST = "drive_last_backup"
    private const val DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata"

    /** 드라이브에 올라가 있는 백업 하나. [modified]는 이 폰의 시간대로 바꾼 시각. */
    data class RemoteFile(val id: String, val name: String, val modified: LocalDateTime, val size: Long)

    private val api: String get() = BuildConfig.CARE_DRIVE_API.removeSuffix("/")

    private fun app(context: Context) = context.applicationContext as CareApp

    /** 자동 백업이 켜져 있나. 앱 시작 때 부르므로 저장된 설정 하나만 읽는다. */
    fun isEnabled(context: Context): Boolean =
        runBlocking { app(context).repository.driveBackupOn.first() }

    /** 설정을 저장하고 매일 작업을 예약하거나 취소한다. */
    suspend fun setEnabled(context: Context, on: Boolean) {
        app(context).database.dao().putSetting(SettingEntity(KEY_ON, if (on) "1" else "0"))
        if (on) schedule(context) else WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }

    private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** 하루 한 번 올린다. 이미 예약돼 있으면 그대로 둔다. */
    fun schedule(context: Context) {
        val req = PeriodicWorkRequestBuilder<DriveBackupWorker>(1, TimeUnit.DAYS)
            .setConstraints(network)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** 지금 한 번 올린다. */
    fun runNow(context: Context) {
        val req = OneTimeWorkRequestBuilder<DriveBackupWorker>().setConstraints(network).build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NOW, ExistingWorkPolicy.REPLACE, req)
    }

    // -- 구글 로그인 (드라이브 앱 전용 공간) ------------------------------------

    private fun request(): AuthorizationRequest =
        AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(DRIVE_SCOPE)))
            .build()

    /** 이미 동의한 계정이면 화면 없이 바로 토큰이 온다. */
    suspend fun authorize(context: Context): AuthorizationResult =
        Identity.getAuthorizationClient(context).authorize(request()).await()

    /** 동의 화면에서 돌아온 Intent에서 결과를 꺼낸다. */
    @Throws(ApiException::class)
    fun resultFrom(context: Context, data: Intent): AuthorizationResult =
        Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data)

    // -- 드라이브 파일 API ------------------------------------------------------

    private fun open(url: String, token: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer $token")
        }

    /** 2xx면 응답 본문, 아니면 드라이브가 알린 까닭을 담아 던진다. */
    private fun HttpURLConnection.answer(): InputStream {
        val code = responseCode
        if (code in 200..299) return inputStream
        // errorStream can be null or hold non-JSON. Either way, err ends up empty.
        val err = runCatching { JSONObject(errorStream.bufferedReader().use { it.readText() }).optString("error") }
            .getOrNull().orEmpty()
        throw IOException("드라이브 응답 $code $err".trim())
    }

    /** 백업 파일 하나를 앱 전용 공간에 올린다 (multipart: 메타데이터 JSON, 파일 내용). */
    internal suspend fun upload(token: String, file: File) = withContext(Dispatchers.IO) {
        val boundary = "care-" + UUID.randomUUID()
        val meta = JSONObject().put("name", file.name).put("parents", JSONArray().put("appDataFolder"))
        val conn = open("$api/upload/drive/v3/files?uploadType=multipart&fields=id", token)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "multipart/related; boundary=$boundary")
            conn.outputStream.use { out ->
                out.write(("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n" +
                    "--$boundary\r\nContent-Type: ${Backup.MIME}\r\n\r\n").toByteArray())
                file.inputStream().use { it.copyTo(out) }
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            conn.answer().close()
        } finally { conn.disconnect() }
    }

    /** 이 계정의 백업 목록, 최신 것부터. */
    suspend fun list(token: String): List<RemoteFile> = withContext(Dispatchers.IO) {
        val conn = open(
            "$api/drive/v3/files?spaces=appDataFolder&orderBy=modifiedTime%20desc" +
                "&fields=files(id,name,modifiedTime,size)",
            token,
        )
        try {
            val files = JSONObject(conn.answer().bufferedReader().use { it.readText() }).optJSONArray("files")
                ?: JSONArray()
            (0 until files.length()).map { i ->
                val f = files.getJSONObject(i)
                RemoteFile(
                    id = f.getString("id"),
                    name = f.optString("name"),
                    // RFC 3339 (UTC) → 이 폰의 시각
                    modified = OffsetDateTime.parse(f.getString("modifiedTime"))
                        .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime(),
                    // 드라이브는 크기(int64)를 문자열로 보낸다.
                    size = f.optString("size").toLongOrNull() ?: 0L,
                )
            }
        } finally { conn.disconnect() }
    }

    /** 고른 백업을 cache/drive에 내려받는다. 전에 받은 것은 지운다. */
    suspend fun download(context: Context, token: String, file: RemoteFile): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "drive").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "${file.id}.${Backup.EXT}")
        val conn = open("$api/drive/v3/files/${file.id}?alt=media", token)
        try {
            conn.answer().use { input -> out.outputStream().use { input.copyTo(it) } }
        } finally { conn.disconnect() }
        out
    }
}
