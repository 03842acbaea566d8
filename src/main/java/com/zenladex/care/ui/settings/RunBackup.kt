/*
 * Creates a backup and copies it to Downloads, both on the IO dispatcher. Only after both finish
 * does it publish the file, clear busy and toast the outcome.
 */
package com.zenladex.care.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenladex.care.backup.Backup
import com.zenladex.care.backup.FileExport
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runBackup(context: Context, made: MutableState<File?>, busy: MutableState<Boolean>) {
    val (file, _) = withContext(Dispatchers.IO) { Backup.create(context) }
    // saveToDownloads returns an error message, or null on success
    val error = withContext(Dispatchers.IO) {
        FileExport.saveToDownloads(context, file, "application/octet-stream")
    }
    // made is set even when the Downloads copy failed, so the created file is still kept.
    made.value = file; busy.value = false
    Toast.makeText(
        context,
        error ?: "다운로드/생존노트 폴더에 저장했습니다. 아래 [보내기]로 다른 곳에도 보관하세요.",
        Toast.LENGTH_LONG,
    ).show()
}
