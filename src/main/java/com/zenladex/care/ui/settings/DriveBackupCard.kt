/*
 * Compose settings card that lets the user link a Google account for daily Drive backups, back up
 * on demand, and restore from a Drive backup. Status text and colour come from the repository's
 * two flows. Both buttons call start, which asks DriveBackup for authorization and then either
 * launches the consent screen (answered in consent) or goes straight to proceed with the access
 * token. The card's own state (busy, waiting, choices, pending) carries the flow from step to step
 * and drives the two dialogs. waiting must be set before the consent screen launches, because the
 * callback reads it to know which action to resume.
 */
package com.zenladex.care.ui.settings

import android.app.Activity
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zenladex.care.backup.Backup
import com.zenladex.care.backup.DriveBackup
import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.korean
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.theme.Green as green
import com.zenladex.care.ui.theme.Red as red

import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hour:minute formatter, used for the last-backup line and for each entry in the backup picker.
 */
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

// 사장님 구글 드라이브의 앱 전용 공간에 하루 한 번 자동으로 백업하고,
// 새 폰에서는 같은 구글 계정으로 드라이브에서 복원하는 카드.
@Composable
fun DriveBackupCard(repo: CareRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the repository emits, on reads false and last reads null, so the card first renders in
    // its "off" state.
    val on by repo.driveBackupOn.collectAsStateWithLifecycle(false)
    val last by repo.driveLastBackup.collectAsStateWithLifecycle(null)

    // 한 번에 한 흐름만 허락한다. busy인 동안 start는 아무것도 하지 않는다.
    var busy by remember { mutableStateOf(false) }
    // 동의 화면에서 돌아왔을 때 이어서 할 동작.
    var waiting by remember { mutableStateOf<DriveAction?>(null) }
    // (액세스 토큰, 원격 백업 목록). null이면 고르기 창을 숨긴다.
    var choices by remember { mutableStateOf<Pair<String, List<DriveBackup.RemoteFile>>?>(null) }
    // 내려받은 백업 파일과 그 정보. null이 아니면 복원 확인 창을 띄운다.
    var pending by remember { mutableStateOf<Pair<File, Backup.Meta>?>(null) }

    // Shared error path for every step: it clears busy so the buttons respond again, and falls
    // back to a fixed hint when the exception has no message.
    fun fail(e: Throwable) {
        busy = false
        Toast.makeText(
            context,
            "구글 드라이브 연결 실패: ${e.message ?: "인터넷을 확인해 주세요"}",
            Toast.LENGTH_LONG,
        ).show()
    }

    // Runs once a token exists. CONNECT never uses the token: it turns backups on and uploads one
    // right away. RESTORE uses the token to list remote backups and keeps it in choices so the
    // picker can download with it. busy stays true until the whole action finishes, and any
    // exception goes to fail.
    fun proceed(action: DriveAction, token: String) {
        scope.launch {
            runCatching {
                when (action) {
                    DriveAction.CONNECT -> {
                        DriveBackup.setEnabled(context, true)
                        DriveBackup.runNow(context)  // 바로 한 번
                        Toast.makeText(context, "연결했어요. 지금 첫 백업을 올리고, 그다음부터 하루 한 번 자동으로 올려요.", Toast.LENGTH_LONG).show()
                    }
                    DriveAction.RESTORE -> {
                        val list = DriveBackup.list(token)
                        if (list.isEmpty()) {
                            Toast.makeText(context, "이 구글 계정에는 아직 백업이 없어요", Toast.LENGTH_LONG).show()
                        } else {
                            choices = token to list  // 고르기 창
                        }
                    }
                }
                busy = false
            }.onFailure { e -> fail(e) }
        }
    }

    // 동의 화면의 결과를 받아 기다리던 동작을 이어 간다. 취소하거나 토큰이 없으면 busy를 푼다.
    val consent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        val follow = waiting ?: return@rememberLauncherForActivityResult
        // Cleared before the result is handled, so the same action cannot resume twice.
        waiting = null
        val got = result.data
        if (result.resultCode == Activity.RESULT_OK && got != null) {
            // Turns the returned intent into an authorization result; a thrown error ends in fail,
            // and a missing token only releases busy.
            runCatching { DriveBackup.resultFrom(context, got).accessToken }
                .onSuccess { token ->
                    if (token != null) {
                        proceed(follow, token)
                    } else {
                        busy = false
                    }
                }
                .onFailure { e -> fail(e) }
        } else {
            // 취소했거나 결과가 없다.
            busy = false
        }
    }

    // Entry point for both buttons. Setting busy here, before any suspension, makes quick repeated
    // taps do nothing until the flow ends through proceed, fail, or a cancelled or tokenless
    // result.
    fun start(action: DriveAction) {
        // 이미 진행 중이면 무시한다.
        if (busy) return
        busy = true
        scope.launch {
            runCatching { DriveBackup.authorize(context) }
                .onSuccess { res ->
                    val pendingIntent = res.pendingIntent
                    if (res.hasResolution() && pendingIntent != null) {
                        // 사용자 동의가 필요하면 동의 화면을 띄우고, 결과는 consent에서 이어 받는다.
                        waiting = action
                        consent.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
                    } else {
                        val token = res.accessToken
                        if (token != null) {
                            // 이미 동의한 계정이면 바로 진행한다.
                            proceed(action, token)
                        } else {
                            // 토큰도 동의 화면도 없으면 그냥 끝낸다.
                            busy = false
                        }
                    }
                }
                .onFailure { e -> fail(e) }
        }
    }

    // toHours truncates, so a backup 48h59m old still counts as recent (48), while one 49h old
    // does not. Recent requires the backup to be switched on.
    val recent = on && last != null &&
        Duration.between(last, LocalDateTime.now()).toHours() <= 48

    StatusBox(recent) {
        Text(
            when {
                !on -> "☁️ 구글 드라이브 자동 백업 꺼짐"
                // Switched on with no recorded backup means the first upload has not been recorded
                // yet. The else branch needs last!! because a delegated property cannot be
                // smart-cast.
                last == null -> "☁️ 자동 백업 켜짐 · 첫 백업을 올리는 중이에요"
                else ->
                    "✔ 마지막 드라이브 백업: ${last!!.toLocalDate().korean()} ${last!!.format(TIME)}"
            },
            color = when {
                // Green only for a recent backup, the default colour when on but stale or not yet
                // recorded, and red when backups are off.
                recent -> green
                on -> Color.Unspecified
                else -> red
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            "사장님 구글 드라이브의 이 앱 전용 공간에 하루 한 번 자동으로 올려요. " +
                "운영자 서버로는 보내지 않아요. 폰을 바꾸면 새 폰에서 같은 구글 계정으로 [드라이브에서 복원]을 누르세요.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // 켜져 있어도 같은 CONNECT 흐름으로 지금 바로 백업할 수 있다.
        if (!on) {
            // The label only reflects busy. Taps while busy reach start, which ignores them.
            BigButton(
                if (busy) "연결하는 중…" else "☁️ 구글 드라이브 연결",
                { start(DriveAction.CONNECT) },
            )
        } else {
            // When backups are already on, the same CONNECT flow serves as "back up now": it sets
            // enabled again and uploads at once.
            OutlinedButton(
                onClick = { start(DriveAction.CONNECT) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
            ) {
                Text(if (busy) "올리는 중…" else "☁️ 지금 드라이브에 백업")
            }
        }
        // Shown even when backups are off, because restoring depends only on authorization for the
        // signed-in account, not on the enabled setting.
        OutlinedButton(
            onClick = { start(DriveAction.RESTORE) },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(top = 6.dp),
        ) { Text("↩ 드라이브에서 복원") }
        if (on) {
            // Only clears the enabled setting; the on flow then brings back the connect button.
            TextButton(onClick = { scope.launch { DriveBackup.setEnabled(context, false) } }) {
                Text("자동 백업 끄기")
            }
        }
    }

    // The picker stays open while choices is non-null. Closing it in any way just clears choices
    // and starts no restore.
    choices?.let { (token, remote) ->
        AlertDialog(
            onDismissRequest = { choices = null },
            confirmButton = { TextButton(onClick = { choices = null }) { Text("닫기") } },
            title = { Text("되돌릴 백업 고르기") },
            text = {
                Column {
                    // Size uses integer division, so 1,500 bytes shows as 1KB and anything under
                    // 1,024 bytes shows as 0KB.
                    remote.forEach { cand ->
                        Text(
                            "${cand.modified.toLocalDate().korean()} ${cand.modified.format(TIME)}  " +
                                "(${cand.size / 1024}KB)",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The picker closes and busy locks the buttons before the
                                    // download starts.
                                    choices = null
                                    busy = true
                                    scope.launch {
                                        runCatching {
                                            // The chosen backup is downloaded to a local file and
                                            // inspected there. getOrThrow turns a failed
                                            // inspection into an exception, so runCatching sends
                                            // it to fail just like a download error.
                                            val local = DriveBackup.download(context, token, cand)
                                            // 백업 검사는 IO 스레드에서 한다.
                                            withContext(Dispatchers.IO) {
                                                Backup.inspect(context, Uri.fromFile(local)).getOrThrow()
                                            }
                                        }.onSuccess { pending = it; busy = false }
                                            .onFailure { e -> fail(e) }
                                    }
                                }
                                .padding(vertical = 12.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        HorizontalDivider()
                    }
                }
            },
        )
    }

    // A successfully inspected backup opens RestoreDialog with its file and metadata, and
    // dismissing the dialog clears pending.
    pending?.let { (localFile, meta) ->
        RestoreDialog(
            file = localFile,
            meta = meta,
            onDismiss = { pending = null },
        )
    }
}
