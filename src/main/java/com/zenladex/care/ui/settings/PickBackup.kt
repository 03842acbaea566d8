/*
 * Inspects the chosen Uri on the IO dispatcher, then either stores the file and metadata pair in
 * pending or shows a long toast with the error.
 */
package com.zenladex.care.ui.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenladex.care.backup.Backup
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickBackup(
    context: Context, uri: Uri, pending: MutableState<Pair<File, Backup.Meta>?>,
) {
    val r = withContext(Dispatchers.IO) { Backup.inspect(context, uri) }
    r.onSuccess { pending.value = it }
    r.onFailure {
        // The fixed text is shown when the exception has no message.
        Toast.makeText(context, it.message ?: "복원할 수 없는 파일입니다", Toast.LENGTH_LONG).show()
    }
}
