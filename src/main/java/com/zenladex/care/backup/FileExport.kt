package com.zenladex.care.backup

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * 백업 파일을 폰의 다운로드 폴더에 한 부 남기거나(MediaStore) 다른 앱으로 보낸다(FileProvider).
 */
object FileExport {

    /** 다운로드 안의 폴더. 백업 안내문(RunBackup)이 이 이름을 말한다. */
    private const val FOLDER = "생존노트"
    /** AndroidManifest.xml의 FileProvider authority. */
    private const val AUTHORITY = "com.zenladex.care.fileprovider"

    /** [file]을 다운로드/생존노트에 복사한다. 성공하면 null, 아니면 그 까닭. */
    fun saveToDownloads(context: Context, file: File, mime: String): String? {
        // 안드로이드 9 이하는 저장소 권한 없이 다운로드 폴더에 쓸 수 없다.
        if (Build.VERSION.SDK_INT < 29) return "이 폰에서는 다운로드 폴더에 저장할 수 없습니다. 아래 [보내기]로 보관하세요."
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER")
            // 다 쓰기 전에는 다른 앱에 보이지 않게 한다.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        return runCatching {
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("다운로드 폴더에 파일을 만들 수 없습니다")
            try {
                val out = resolver.openOutputStream(uri) ?: error("다운로드 폴더의 파일을 열 수 없습니다")
                out.use { o -> file.inputStream().use { it.copyTo(o) } }
                resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) {
                // 반쯤 쓴 파일은 남기지 않는다.
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }
        }.exceptionOrNull()?.let { "다운로드 폴더에 저장하지 못했습니다. ${it.message.orEmpty()}".trim() }
    }

    /** [file]을 다른 앱(카카오톡, 메일, 드라이브 등)으로 보내는 선택 창을 띄운다. */
    fun share(context: Context, file: File, mime: String, title: String) {
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, title)
        // 화면 밖(Application 등)에서 부르면 새 작업으로 띄워야 한다.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
