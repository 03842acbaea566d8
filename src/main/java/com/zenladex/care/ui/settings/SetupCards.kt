/*
 * Settings cards that each show whether a device permission or setting is in place and, when it is
 * not, offer a button to fix it, plus a card for making, sharing and restoring backups. Each card
 * reads its status into remembered state when first composed and re-reads it on every ON_RESUME,
 * so coming back from a system settings page updates the card. StatusBox colours the card green or
 * red from that one boolean. missingPermissions runs the same checks without UI and returns short
 * labels. BackupCard keeps the new file, the busy flag and the picked backup in state objects
 * handed to runBackup and pickBackup, and shows RestoreDialog while a picked backup is pending.
 */
package com.zenladex.care.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.CareApp
import com.zenladex.care.backup.Backup
import com.zenladex.care.backup.Battery
import com.zenladex.care.backup.FileExport
import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.korean
import com.zenladex.care.sms.Edition
import com.zenladex.care.sms.SmsAlarm
import com.zenladex.care.sms.SmsSender
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.theme.Green
import com.zenladex.care.ui.theme.Orange
import com.zenladex.care.ui.theme.Red
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

// ---- Generic status box ----

@Composable
fun StatusBox(ok: Boolean, content: @Composable () -> Unit) {
    // The background is Green or Red at 8% alpha, chosen only by ok. The caller's content is laid
    // out top-start in a full-width column with 12dp padding.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (ok) Green.copy(alpha = 0.08f) else Red.copy(alpha = 0.08f))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = { content() },
    )
}

// ---- SMS permission card ----

@Composable
fun SmsPermissionCard(onChange: (Boolean) -> Unit = {}) {
    val ctx = LocalContext.current
    // This value is read once at first composition. remember keeps it across recompositions, so
    // only the launcher callback and the resume effect below refresh it.
    var granted by remember { mutableStateOf(SmsSender.hasPermission(ctx)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The per-permission result map is ignored. The state is re-read from
        // SmsSender.hasPermission, so the card follows that check and not the raw dialog answers.
        granted = SmsSender.hasPermission(ctx)
        // onChange fires after every request result and on every resume, even when the value has
        // not changed, so callers should expect repeated calls with the same value.
        onChange(granted)
        if (!granted) Toast.makeText(ctx,
            "문자 권한이 거부되었습니다. 휴대폰 설정 → 애플리케이션 → 생존노트 → 권한에서 허용해 주세요. \"제한된 설정\"이 나오면 앱 정보 오른쪽 위 ⋮ → \"제한된 설정 허용\"을 먼저 누르세요.",
            Toast.LENGTH_LONG).show()
    }
    // Re-check whenever the screen resumes (e.g., the user returns from system settings after enabling)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        granted = SmsSender.hasPermission(ctx)
        onChange(granted)
    }
    StatusBox(granted) {
        if (granted) Text("✔ 문자 보내기 권한 허용됨", color = Green, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        else {
            Text("⚠️ 문자 보내기 권한이 필요합니다", color = Red, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            BigButton(
                "권한 허용하기",
                onClick = {
                    launcher.launch(
                        buildList {
                            add(Manifest.permission.SEND_SMS)
                            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below
                            // that the array holds only SEND_SMS.
                            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
                        }.toTypedArray(),
                    )
                },
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "허용 창이 안 뜨거나 \"제한된 설정\"이라고 나오면:\n" +
                "① 아래 [앱 정보 열기]\n" +
                "② 오른쪽 위 ⋮ (점 3개) → \"제한된 설정 허용\" → 화면 잠금 확인\n" +
                "③ 권한 → SMS → 허용\n" +
                "④ 뒤로 가서 이 화면으로 돌아오기",
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(
                onClick = {
                    runCatching {
                        // Opens the system app-details page for this package. runCatching swallows
                        // any failure to start the activity, so the button then does nothing.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${ctx.packageName}"))
                        ctx.startActivity(intent)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp).padding(top = 6.dp),
            ) { Text("앱 정보 열기") }
        }
    }
}

// ---- Notification card ----

@Composable
fun NotificationCard() {
    val ctx = LocalContext.current
    // areNotificationsEnabled reflects the app-level notification switch, so it covers a granted
    // permission that was later turned off in settings.
    var enabled by remember { mutableStateOf(NotificationManagerCompat.from(ctx).areNotificationsEnabled()) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The granted boolean from the dialog is ignored. The same manager query is repeated, so
        // both paths use one source of truth.
        enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }
    StatusBox(enabled) {
        if (enabled) Text("✔ 알림 허용됨", color = Green, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        else {
            Text("⚠️ 알림이 꺼져 있습니다", color = Red, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            Text(
                "문자 발송 확인, 실패 안내가 오지 않아요.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            BigButton(
                "알림 허용하기",
                onClick = {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // From API 33 notifications can be requested directly. Older versions have
                        // no runtime prompt, which is why the else branch sends the user to app
                        // settings.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // For pre-13 the only path is the system settings page.
                        Battery.openAppSettings(ctx)
                    }
                },
            )
        }
    }
}

// ---- Exact-alarm card ----

@Composable
fun ExactAlarmCard() {
    val ctx = LocalContext.current
    // This card has no launcher, so the status changes only when the screen resumes after
    // SmsAlarm.requestPermission has taken the user elsewhere.
    var allowed by remember { mutableStateOf(SmsAlarm.canScheduleExact(ctx)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        allowed = SmsAlarm.canScheduleExact(ctx)
    }
    StatusBox(allowed) {
        if (allowed) Text("✔ 알람 및 리마인더 허용됨", color = Green, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        else {
            Text("⚠️ 알람 및 리마인더가 꺼져 있습니다", color = Red, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            Text(
                "정해진 발송 시간보다 문자가 늦게 나갈 수 있어요. 아래 버튼 → 생존노트 → 켜기",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            BigButton("알람 허용하기", onClick = { SmsAlarm.requestPermission(ctx) })
        }
    }
}

/** Names of the permissions that are still missing. */
fun missingPermissions(ctx: Context): List<String> = buildList {
    // Labels are added in a fixed order: 알림, 문자, 알람, 배터리. When Edition.autoSms is false, only 알림
    // can appear, and an empty list means nothing is missing.
    val mgr = NotificationManagerCompat.from(ctx)
    if (!mgr.areNotificationsEnabled()) add("알림")
    if (Edition.autoSms) {
        if (!SmsSender.hasPermission(ctx)) add("문자")
        if (!SmsAlarm.canScheduleExact(ctx)) add("알람")
        if (!Battery.isExempt(ctx)) add("배터리")
    }
}

// ---- Battery-optimization card ----

@Composable
fun BatteryCard() {
    val ctx = LocalContext.current
    // As with the other cards, the state is refreshed only on resume, after Battery.requestExempt
    // returns control.
    var exempt by remember { mutableStateOf(Battery.isExempt(ctx)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        exempt = Battery.isExempt(ctx)
    }
    StatusBox(exempt) {
        if (exempt) {
            Text("✔ 배터리 최적화 예외 켜짐 (자동 문자가 제때 나갑니다)",
                color = Green, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        } else {
            Text("⚠️ 배터리 최적화 예외가 꺼져 있습니다",
                color = Red, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            Text(
                "갤럭시 절전 기능 때문에 자동 문자가 늦게 나가거나 안 나갈 수 있어요. " +
                "아래 버튼 → [허용]을 눌러 주세요.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            BigButton("배터리 예외 켜기", onClick = { Battery.requestExempt(ctx) })
        }
        // This hint and the app-info button are outside the if/else, so they show whether or not
        // the exemption is on.
        Spacer(Modifier.height(6.dp))
        Text(
            "추가로: 앱 정보 → 배터리 → \"제한 없음\" 을 고르면 더 확실합니다.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = { Battery.openAppSettings(ctx) }) { Text("앱 정보 열기", fontWeight = FontWeight.Bold) }
    }
}

// ---- Backup reminder card ----

@Composable
fun BackupCard(repo: CareRepository) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value is null, so until repo.lastBackup emits, the card shows the
    // never-backed-up line in red.
    val date by repo.lastBackup.collectAsStateWithLifecycle(null)
    // Held as states, so runBackup and pickBackup can set them.
    val made = remember { mutableStateOf<File?>(null) }
    // The delegated vars read and write the same state objects passed to runBackup and pickBackup,
    // so changes made there recompose this card.
    var pendingFile by made
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val picked = remember { mutableStateOf<Pair<File, Backup.Meta>?>(null) }
    var pendingMeta by picked

    // uri is null when the user cancels the picker, and then nothing happens. Otherwise pickBackup
    // runs in the composition's scope and may fill picked.
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { pickBackup(ctx, uri, picked) }
    }

    // This is the whole days from the last backup to today. A backup 7 days ago gives 7 and is
    // still fresh (green). One 8 days ago gives 8 and turns the card red. null means no backup was
    // recorded.
    val days = date?.let { ChronoUnit.DAYS.between(it, LocalDate.now()) }
    val isFresh = days != null && days <= 7
    StatusBox(isFresh) {
        // Branches are checked in order. The else is reached only when days is non-null, which
        // requires date to be non-null, so date!! there has a value. Example: days == 3 shows the
        // date followed by (3일 전).
        val line = when {
            days == null -> "⚠️ 아직 백업한 적이 없습니다"
            days == 0L -> "✔ 오늘 백업했습니다"
            else -> "마지막 백업: ${date!!.korean()} (${days}일 전)"
        }
        Text(line, color = if (isFresh) Green else Red, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
        Text(
            "고객 정보는 이 폰 안에만 있습니다. 폰을 잃어버리거나 초기화하면 사라지니 일주일에 한 번은 백업하세요.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // The busy check and setting busy = true happen before the coroutine starts, so a second
        // tap while a backup runs is ignored. runBackup receives busyState along with made.
        BigButton(
            if (busy) "만드는 중…" else "💾 백업 파일 만들기",
            onClick = {
                if (busy) return@BigButton
                busy = true
                scope.launch { runBackup(ctx, made, busyState) }
            },
        )
        // The privacy warning and the share button appear only after made holds a file.
        pendingFile?.let { f ->
            Spacer(Modifier.height(8.dp))
            Text(
                "🔒 백업 파일에는 고객 개인정보가 들어 있습니다. 카카오톡 \"나에게 보내기\"나 매장 PC 같은 안전한 곳에만 보관하세요.",
                color = Orange, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(
                onClick = { FileExport.share(ctx, f, "application/octet-stream", "백업 파일 보관하기") },
                modifier = Modifier.fillMaxWidth().height(56.dp).padding(top = 6.dp),
            ) { Text("📤 백업 파일 보내기 (${f.name})") }
        }
        Spacer(Modifier.height(8.dp))
        // Accepts any MIME type, so Backup.inspect is what rejects files that are not backups.
        OutlinedButton(
            onClick = { pickerLauncher.launch(arrayOf("*/*")) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text("📥 백업 파일로 복원 (고객 전체 복원, 되돌릴 수 없음)") }
    }

    // The dialog is shown while picked holds a (file, meta) pair. Both cancel and confirm clear it
    // through onDismiss, which removes the dialog.
    pendingMeta?.let { (file, m) ->
        RestoreDialog(
            file = file,
            meta = m,
            onDismiss = { pendingMeta = null },
        )
    }
}

/**
 * Shows the backup's creation time and customer count, and asks for confirmation.
 * createdAt.take(16) with "T" replaced by a space turns an ISO-style local date-time into date,
 * hours and minutes.
 */
@Composable
fun RestoreDialog(file: File, meta: Backup.Meta, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The app's scope: closing the dialog must not cancel the restore or the restart after it.
    val scope = (ctx.applicationContext as CareApp).appScope
    // On confirm, onDismiss runs first so the dialog closes at once. restoreBackup then runs on
    // the app scope, so it outlives this composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("백업 복원 (되돌릴 수 없음)", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("백업 날짜: ${meta.createdAt.take(16).replace("T", " ")}", style = MaterialTheme.typography.bodyLarge)
                // meta.customers is shown as-is followed by 명. It comes from the backup's
                // metadata, not from counting the current data.
                Text("고객 ${meta.customers}명", style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(8.dp))
                Text(
                    "지금 폰에 있는 데이터는 이 백업 내용으로 바뀝니다. (지금 데이터는 앱 안에 자동으로 한 번 더 저장해 둡니다)\n" +
                    "복원 후 앱이 다시 시작됩니다.",
                    color = Red,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                scope.launch { restoreBackup(ctx, file) }
            }) { Text("복원하기") }
        },
    )
}
