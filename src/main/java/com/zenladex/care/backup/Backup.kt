/*
 * Packs the app database and a small JSON summary into a zip, encrypts it with AES-GCM behind a
 * plain header, and later reverses this to check and swap in a chosen backup. create writes the
 * file. inspect reads either an encrypted file or a plain zip through openPlain, extracts care.db
 * into cache/restore, and rejects it if it is not SQLite or has a newer schema version. restore
 * takes that extracted file, first runs create into filesDir, then closes the database and
 * overwrites it. restart relaunches the app and ends the process.
 */
package com.zenladex.care.backup

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zenladex.care.CareApp
import com.zenladex.care.data.SettingEntity
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.system.exitProcess
import org.json.JSONObject

/**
 * 백업/복원 — v2 암호화(.ccbak).
 *  - AES-256-GCM 단일 암호화 (사용자 비밀번호 없음)
 *  - 키는 앱에 내장.
 *  - 파일 구조: "CCBAK2"(6B) + IV(12B) + AES-GCM(zip([ meta.json, care.db ]))
 *  - 표식이 없는 파일은 평문 zip으로 읽음.
 *  - 복호(GCM 태그) 실패나 zip 손상은 "아니거나 손상" 오류로 보고.
 *  - 복원 전 현재 데이터를 자동 백업. 다운그레이드 금지.
 */
object Backup {
    private val MAGIC = "CCBAK2".toByteArray()   // v2 암호화 표식
    private const val IV_SIZE = 12
    private const val DB_NAME = "care.db"
    private val KEY = SecretKeySpec(                 // 폐쇄배포 공용 키 (32B)
        ByteArray(32) /* KEY_PLACEHOLDER */, "AES")

    /**
     * A new Cipher is built on each call. GCM uses a 128-bit tag, so decryption fails if the data
     * or tag was altered, and it needs the same IV that was written into the header.
     */
    private fun cipher(mode: Int, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").also { it.init(mode, KEY, GCMParameterSpec(128, iv)) }

    /**
     * Reads the first six bytes. mark lets a file without the marker be rewound and returned as a
     * plain zip stream. A file shorter than six bytes also fails the match and is rewound.
     */
    private fun openPlain(input: InputStream): InputStream {
        val buf = BufferedInputStream(input); buf.mark(MAGIC.size)
        val h = ByteArray(MAGIC.size); var r = 0
        while (r < h.size) { val n = buf.read(h, r, h.size - r); if (n < 0) break; r += n }
        val isEnc = h.contentEquals(MAGIC)
        if (!isEnc) { buf.reset(); return buf }
        val iv = ByteArray(IV_SIZE)
        // Exactly 12 IV bytes must follow the marker, and a truncated header throws here.
        var ri = 0; while (ri < iv.size) { val n = buf.read(iv, ri, iv.size - ri); if (n < 0) throw IllegalArgumentException("백업 파일이 손상되었습니다"); ri += n }
        return CipherInputStream(buf, cipher(Cipher.DECRYPT_MODE, iv))
    }

    const val EXT  = "ccbak"
    const val MIME = "application/octet-stream"
    const val KEY_LAST_BACKUP = "last_backup"
    /**
     * The stamp has minute resolution, so two backups made in the same minute get the same name
     * and the later one overwrites the earlier.
     */
    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm")

    data class Meta(val createdAt: String, val appVersion: String, val dbVersion: Int, val customers: Int)

    private fun app(ctx: Context) = ctx.applicationContext as CareApp

    /** 1) 백업 파일 생성 → (File, 메타) */
    suspend fun create(context: Context, dir: File = File(context.cacheDir, "backup")): Pair<File, Meta> {
        val app = app(context)
        val now = LocalDateTime.now()
        // The setting is saved before the copy, so the backed-up database already records this
        // backup date.
        app.database.dao().putSetting(SettingEntity(KEY_LAST_BACKUP, now.toLocalDate().toString()))
        val db = app.database.openHelper.writableDatabase
        // The TRUNCATE checkpoint moves WAL pages into the main file, so copying care.db alone
        // captures the committed data.
        db.query("PRAGMA wal_checkpoint(TRUNCATE)").use { c -> c.moveToFirst() }
        val meta = Meta(now.toString(), "0.32", db.version, countRows(db, "customers"))
        dir.mkdirs()
        // Only the default cache folder is emptied, leaving just the newest file there. Any other
        // folder, such as the pre-restore one, keeps its earlier files.
        if (dir == File(context.cacheDir, "backup")) dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "생존노트_백업_${now.format(STAMP)}.$EXT")
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val fos = FileOutputStream(file)
        // The header stays unencrypted because openPlain needs it to detect the format and recover
        // the IV.
        fos.write(MAGIC); fos.write(iv)                 // 평문 헤더(IV/표식은 비밀 아님)
        // Closing the zip through use also closes the cipher stream, which writes the GCM tag, and
        // then closes fos.
        ZipOutputStream(CipherOutputStream(fos, cipher(Cipher.ENCRYPT_MODE, iv))).use { zos ->
            zos.putNextEntry(ZipEntry("meta.json"))
            zos.write(JSONObject()
                .put("createdAt", meta.createdAt).put("appVersion", meta.appVersion)
                .put("dbVersion", meta.dbVersion).put("customers", meta.customers).toString().toByteArray())
            zos.closeEntry()
            zos.putNextEntry(ZipEntry("care.db"))
            context.getDatabasePath(DB_NAME).inputStream().use { it.copyTo(zos) }   // WAL 병합됨
            zos.closeEntry()
        }
        return file to meta
    }

    private fun countRows(db: SupportSQLiteDatabase, table: String): Int =
        db.query("SELECT COUNT(*) FROM $table").use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** 2) 백업 파일 검증 → (검증된 cache/restore/care.db, 메타) */
    fun inspect(context: Context, uri: Uri): Result<Pair<File, Meta>> = runCatching {
        val dir = File(context.cacheDir, "restore").apply { mkdirs() }
        // Clearing the folder first stops a leftover care.db from an earlier inspection from
        // passing the checks below.
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "care.db")
        var meta: JSONObject? = null
        val input = context.contentResolver.openInputStream(uri) ?: error("파일을 열 수 없습니다")
        try {
            ZipInputStream(openPlain(input)).use { zis ->
                while (true) {
                    val entry = zis.nextEntry ?: break
                    // Unknown entries are skipped. A duplicate care.db entry overwrites the
                    // earlier copy, and a later meta.json replaces the earlier one.
                    when (entry.name) {
                        "meta.json" -> meta = JSONObject(zis.readBytes().toString(Charsets.UTF_8))
                        "care.db"   -> out.outputStream().use { o -> zis.copyTo(o) }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while reading becomes this one message, including a GCM tag mismatch
            // raised by CipherInputStream.
            error("생존노트 백업 파일이 아니거나 손상되었습니다")
        } finally {
            input.close()
        }
        val m = meta ?: error("생존노트 백업 파일이 아닙니다")
        // require throws IllegalArgumentException, which runCatching turns into a failed Result
        // like the other checks.
        require(out.exists() && out.length() > 100) { "백업 파일이 손상되었습니다" }
        val head = ByteArray(16); out.inputStream().use { it.read(head) }
        // A SQLite file begins with a 16-byte header, and these 15 characters are its text part
        // without the final byte.
        require(String(head, 0, 15) == "SQLite format 3") { "백업 파일이 손상되었습니다" }
        val backupVer = SQLiteDatabase.openDatabase(out.path, null, SQLiteDatabase.OPEN_READONLY)
            .use { it.version }
        val currentVer = app(context).database.openHelper.readableDatabase.version
        if (backupVer > currentVer) throw IllegalArgumentException("더 새 버전 앱에서 만든 백업입니다. 앱을 먼저 업데이트하세요.")
        // dbVersion is taken from the extracted database itself, not from meta.json.
        out to Meta(m.optString("createdAt"), m.optString("appVersion"), backupVer, m.optInt("customers"))
    }

    /** 3) 복원 — 기존 데이터베이스를 백업본으로 교체. 응용 데이터베이스를 먼저 닫은 뒤 관련 파일을 정리하고 교체. */
    suspend fun restore(context: Context, dbFile: File) {
        val app = app(context)
        // A safety copy is written first. If that throws, restore stops before anything is closed
        // or deleted.
        create(context, File(context.filesDir, "복원전_자동백업"))
        app.database.close()
        val dest = context.getDatabasePath(DB_NAME)
        // The empty suffix deletes the main file. Stale -wal or -shm files left beside the new
        // file could otherwise be applied to it.
        listOf("", "-wal", "-shm", "-journal").forEach { File(dest.path + it).delete() }
        dbFile.copyTo(dest, overwrite = true)
        dbFile.delete()
    }

    /** 프로세스 재시작. */
    fun restart(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        // Exits the current process so the relaunched task starts with fresh state.
        exitProcess(0)
    }
}
