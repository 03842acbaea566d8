/*
 * Restores the file on the IO dispatcher, and only calls Backup.restart after restore returns
 * without throwing.
 */
package com.zenladex.care.ui.settings

import android.content.Context
import com.zenladex.care.backup.Backup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreBackup(context: Context, file: File) {
    withContext(Dispatchers.IO) { Backup.restore(context, file) }
    Backup.restart(context)
}
