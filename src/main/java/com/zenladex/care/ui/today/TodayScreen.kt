/*
 * Builds the daily dashboard. It subscribes to the repository's task, store, SMS-setting,
 * SMS-target, SMS-log and last-backup flows, derives the day's lists from them on each
 * recomposition, and renders everything in one LazyColumn. SmsPlanner splits planned texts into a
 * missed queue and today's queue, using the keys already sent successfully in the current test
 * mode. TaskRow, Notice and Empty are internal so other screens can reuse them, while Header and
 * SummaryBox are private helpers. A checkbox in TaskRow launches TaskRowDoneUpdate with the
 * repository, the task and the new checked state.
 */
package com.zenladex.care.ui.today

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.account.License
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.data.Task
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.SmsPlanner
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.domain.korean
import com.zenladex.care.ui.CarrierBadge
import com.zenladex.care.ui.isMissed
import com.zenladex.care.ui.settings.missingPermissions
import com.zenladex.care.ui.theme.Blue
import com.zenladex.care.ui.theme.Green
import com.zenladex.care.ui.theme.Orange
import com.zenladex.care.ui.theme.Red
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/** 오늘 화면. 저장소를 구독해 최신 데이터로 계산한다. */
@Composable
fun TodayScreen(
    repo: CareRepository,
    onOpen: (CustomerEntity) -> Unit,
    onFixPermissions: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    // Each flow starts from an empty or default value, so the first frame shows empty lists and
    // default settings until the repository emits.
    val tasks by repo.tasks.collectAsStateWithLifecycle(initialValue = emptyList())
    val store by repo.storeInfo.collectAsStateWithLifecycle(initialValue = StoreInfo())
    val settings by repo.smsSettings.collectAsStateWithLifecycle(initialValue = SmsSettings())
    val targets by repo.smsTargets.collectAsStateWithLifecycle(initialValue = emptyList())
    val logs by repo.smsLogs.collectAsStateWithLifecycle(initialValue = emptyList())
    val lastBackup by repo.lastBackup.collectAsStateWithLifecycle(initialValue = null)

    // 권한 설정 여부 — 설정 화면에서 돌아오면 즉시 반영
    val context = LocalContext.current
    // The permission check runs once when the screen is first composed and again on every
    // ON_RESUME, so the warning updates as soon as the user returns from system settings.
    var missingPerms by remember { mutableStateOf(missingPermissions(context)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { missingPerms = missingPermissions(context) }

    // The date is not remembered. It is re-read on each recomposition, so the lists follow a
    // change of day only once something triggers a recomposition.
    val today = LocalDate.now()
    // Only logs that failed and are not yet marked resolved get a card. Successful or resolved
    // entries are left out.
    val failed = logs.filter { !it.success && !it.resolved }

    // 현재 테스트 모드와 같은 모드로 성공한 발송만 보낸 것으로 센다
    val isTest = settings.testMode
    // For example, a text sent successfully while test mode was on does not count as sent after
    // test mode is turned off. SmsPlanner will then still list it as unsent.
    val sentKeys = logs.filter { it.success && it.testMode == isTest }.map { it.smsKey }.toSet()
    val missedSms = SmsPlanner.missed(targets, today, settings, store, sentKeys)
    val todaySms = SmsPlanner.today(targets, today, settings, store, sentKeys)

    val missedTasks = tasks.filter { it.isMissed(today) }
    val todayTasks = tasks.filter { it.date == today }
    // The window runs from tomorrow through today plus seven days, inclusive. If today is the
    // 10th, dates 11 to 17 qualify. Done tasks are excluded.
    val upcoming = tasks.filter { !it.done && it.date.isAfter(today) && !it.date.isAfter(today.plusDays(7)) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            Text(
                "${today.korean()} 오늘",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only open tasks count here. Done tasks are still listed below, struck through.
                SummaryBox("오늘 연락할 고객", todayTasks.count { !it.done }, Modifier.weight(1f))
                SummaryBox("다가오는 7일", upcoming.size, Modifier.weight(1f))
            }
        }
        // The notice appears if either the store name or the phone number is blank.
        if (store.name.isBlank() || store.phone.isBlank()) {
            item { Notice("📌 설정 → 가게 정보에서 가게 이름과 전화번호를 입력해 주세요. 문자 서명으로 들어갑니다.", Color(0xFFFFF3CD)) }
        }
        // The banner appears only when a block reason is returned. Tapping it opens the account
        // screen.
        License.blockReason().let { reason ->
            if (reason != null) item { Notice("⛔ $reason 눌러서 확인하세요.", Color(0xFFFFEBEE), onOpenAccount) }
        }
        if (missingPerms.isNotEmpty()) {
            item {
                Notice(
                    "⚠️ 자동 문자에 필요한 설정이 꺼져 있어요 (${missingPerms.joinToString(", ")}). 눌러서 켜 주세요.",
                    Color(0xFFFFF3E0),
                    onFixPermissions,
                )
            }
        }
        // 백업 리마인더 — 기록이 있는데 마지막 백업이 7일 넘었으면 안내
        val backupDays = lastBackup?.let { ChronoUnit.DAYS.between(it, today) }
        // The reminder needs at least one task and a backup more than seven whole days old, or no
        // backup at all. A backup on the 1st triggers it on the 9th (8 days) but not on the 8th (7
        // days).
        if (tasks.isNotEmpty() && (backupDays == null || backupDays > 7)) {
            val msg = if (backupDays == null)
                "💾 아직 백업한 적이 없어요. ⚙️설정 → 백업 · 데이터에서 백업 파일을 만들어 주세요."
            else
                "💾 백업한 지 ${backupDays}일 지났어요. ⚙️설정 → 백업 · 데이터에서 새로 만들어 주세요."
            item { Notice(msg, Color(0xFFFFF3E0)) }
        }
        // 실패했고 아직 해결되지 않은 문자 로그
        items(failed.size, key = { "f" + failed[it].id }) {
            FailedSmsCard(failed[it], repo)
        }
        if (missedSms.isNotEmpty()) {
            item {
                // The fourth argument is true for the missed queue and false for today's queue.
                SmsQueueCard("🚨 보내지 못한 문자 ${missedSms.size}건", missedSms, settings, true, repo)
            }
        }
        if (missedTasks.isNotEmpty()) {
            item { Header("🚨 놓친 연락 ${missedTasks.size}건", Red) }
            // Each section prefixes its keys with its own letter ('f', 'm', 't', 'u'). This keeps
            // keys from different sections distinct, because LazyColumn does not accept duplicate
            // keys.
            items(missedTasks.size, key = { "m" + missedTasks[it].key }) {
                TaskRow(missedTasks[it], repo, onOpen, missed = true, showDate = true)
            }
        }
        if (todaySms.isNotEmpty()) {
            item { SmsQueueCard("📩 오늘 보낼 문자 ${todaySms.size}건", todaySms, settings, false, repo) }
        }
        // The header counts only open tasks, while the rows below include finished ones.
        item { Header("오늘 연락할 고객 ${todayTasks.count { !it.done }}건") }
        if (todayTasks.isEmpty()) item { Empty("오늘 연락할 고객이 없어요.") }
        items(todayTasks.size, key = { "t" + todayTasks[it].key }) {
            TaskRow(todayTasks[it], repo, onOpen, showDate = false)
        }
        item { Header("다가오는 7일 ${upcoming.size}건") }
        if (upcoming.isEmpty()) item { Empty("다가오는 일정이 없어요.") }
        items(upcoming.size, key = { "u" + upcoming[it].key }) {
            TaskRow(upcoming[it], repo, onOpen, showDate = true)
        }
        // Trailing space keeps the last row clear of the bottom edge.
        item { Spacer(Modifier.height(16.dp)) }
    }
}

@Composable
private fun SummaryBox(label: String, count: Int, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        // The count turns blue only when it is above zero.
        Text("${count}건", style = MaterialTheme.typography.headlineMedium, color = if (count > 0) Blue else MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
internal fun TaskRow(
    task: Task,
    repo: CareRepository,
    onOpen: (CustomerEntity) -> Unit,
    missed: Boolean = false,
    showDate: Boolean = false,
) {
    // 체크로 완료 처리하고, 다시 눌러 되돌릴 수 있다.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val shape = RoundedCornerShape(12.dp)
    // The order of modifiers matters. Clipping before the background rounds the fill, and
    // clickable before padding makes the padded area part of the tap target. The red tint and
    // border apply only to missed rows.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(if (missed) Red.copy(alpha = 0.06f) else MaterialTheme.colorScheme.surface)
        .then(if (missed) Modifier.border(1.5.dp, Red, shape) else Modifier)
        .clickable { onOpen(task.customer) }
        .padding(start = 0.dp, top = 6.dp, end = 12.dp, bottom = 6.dp)
    Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
        // Unchecking also launches the update, which lets a finished task be reverted. The toast
        // appears only when a task is checked.
        Checkbox(
            checked = task.done,
            onCheckedChange = { checked ->
                scope.launch(block = TaskRowDoneUpdate(repo, task, checked))
                if (checked) Toast.makeText(context, "${task.customer.name} · 처리 완료", Toast.LENGTH_SHORT).show()
            },
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    task.customer.name,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Carrier.valueOf throws IllegalArgumentException unless the stored carrier string
                // exactly matches a constant name.
                CarrierBadge(Carrier.valueOf(task.customer.carrier))
            }
            // The date is appended for missed rows even when showDate is false.
            val dateText = if (missed || showDate) " · ${task.date.korean()}" else ""
            // The first matching branch wins. A done task that is also missed shows green, and an
            // open plan change shows blue.
            val typeColor = when {
                task.done -> Green
                missed -> Red
                task.type == ScheduleItem.Type.PLAN_CHANGE -> Blue
                else -> Orange
            }
            Text(
                task.title + dateText,
                style = MaterialTheme.typography.bodyMedium,
                color = typeColor,
                textDecoration = if (task.done) TextDecoration.LineThrough else null,
            )
        }
    }
}

@Composable
internal fun Empty(text: String) = Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))

@Composable
private fun Header(text: String, color: Color = MaterialTheme.colorScheme.onSurface) {
    // The top padding separates each section from the one above it.
    Text(text, style = MaterialTheme.typography.titleMedium, color = color, modifier = Modifier.padding(top = 12.dp))
}

@Composable
internal fun Notice(text: String, bg: Color, onClick: (() -> Unit)? = null) {
    // Only notices with a handler become clickable, so informational notices get no ripple or
    // click semantics. Clipping comes before the background so the fill has rounded corners.
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
    )
}
