/*
 * Renders the SMS parts of the today screen: a card for one failed send, with retry and dismiss
 * buttons, and a queue card for a list of outgoing messages. When Edition.autoSms is on, the queue
 * card hands the list's keys to SmsScheduler after a confirmation dialog. When it is off, it walks
 * the list one customer at a time through the phone's messaging app. That manual flow shares one
 * ManualSendState: open launches the app and sets waiting, the ON_RESUME effect logs the entry and
 * advances index, and the LaunchedEffect reopens the app for the next index after a pause.
 */
package com.zenladex.care.ui.today

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.SmsLogEntity
import com.zenladex.care.domain.OutgoingSms
import com.zenladex.care.domain.QuietHours
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.SmsPlanner
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.korean
import com.zenladex.care.sms.Edition
import com.zenladex.care.sms.SmsScheduler
import com.zenladex.care.sms.SmsSender
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.theme.Blue as blue
import com.zenladex.care.ui.theme.Orange as orange
import com.zenladex.care.ui.theme.Red as red
import java.time.LocalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The when has no else branch, so a new ScheduleItem.Type constant will not compile until it gets
 * a label here.
 */
fun ScheduleItem.Type.smsLabel(): String = when (this) {
    ScheduleItem.Type.THANKS -> "개통 감사"
    ScheduleItem.Type.PLAN_CHANGE -> "요금제 변경 안내"
    ScheduleItem.Type.ADDON_CANCEL -> "부가·보험 해지 안내"
    ScheduleItem.Type.CONTRACT_END -> "약정 만료 · 기기 변경 안내"
}

/** 발송에 실패한 문자 한 건과 그 이유를 보여 주는 카드. */
@Composable
fun FailedSmsCard(log: SmsLogEntity, repo: CareRepository) {
    val context = LocalContext.current
    // Coroutines from this scope are cancelled when the card leaves composition, so a dismiss
    // started just before that may not complete.
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(red.copy(alpha = 0.06f))
            .border(2.dp, red, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text(
            "❌ 문자 발송 실패 · ${log.customerName}",
            color = red,
            style = MaterialTheme.typography.titleLarge,
        )
        // log.type is stored as a string and converted with valueOf, which throws
        // IllegalArgumentException unless it exactly matches a ScheduleItem.Type constant name.
        Text(
            ScheduleItem.Type.valueOf(log.type).smsLabel() +
                if (log.testMode) " (테스트)" else "",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            "이유: ${log.error}",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Retry passes only this log's smsKey to SmsScheduler.sendNow and leaves the card in
            // place; only the 확인함 button calls dismissFailedSms.
            BigButton(
                text = "다시 보내기",
                onClick = {
                    SmsScheduler.sendNow(context, listOf(log.smsKey))
                    Toast.makeText(
                        context, "다시 보내는 중입니다",
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                },
                error = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(
                onClick = { scope.launch { dismissFailedSms(repo, log) } },
                modifier = Modifier.height(64.dp),
            ) { Text("확인함", fontSize = 18.sp) }
        }
    }
}

@Composable
fun SmsQueueCard(
    title: String,
    list: List<OutgoingSms>,
    settings: SmsSettings,
    missed: Boolean,
    repo: CareRepository,
) {
    val context = LocalContext.current
    // confirm only controls whether the dialog below is shown; nothing is sent until the dialog's
    // 보내기 button is pressed.
    var confirm by remember { mutableStateOf(false) }
    // Kept at card level, so a manual queue in progress survives recomposition, and survives
    // ManualSendButton leaving and re-entering composition while this card stays.
    val manualState = remember { ManualSendState() }
    // Read once per recomposition, so the quiet-hours and early flags below only change when the
    // card recomposes.
    val now = LocalTime.now()
    val accent = if (missed) red else blue
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(accent.copy(alpha = 0.06f))
            .border(if (missed) 2.dp else 1.dp, accent, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text(title, color = accent, style = MaterialTheme.typography.titleLarge)
        if (settings.testMode) {
            Text(
                "🧪 테스트 모드: 고객 대신 내 번호(" +
                    (settings.testPhone.ifBlank { "미입력" }) + ")로 갑니다",
                color = orange, style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Only missed cards add each entry's scheduled date to its row.
        list.forEach {
            Text(
                "• ${it.customerName} · ${it.type.smsLabel()}" +
                    if (missed) " (${it.date.korean()})" else "",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The message body is shown dimmed and cut to two lines, as a preview only.
            Text(
                it.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(8.dp))
        val quietNow = QuietHours.isQuiet(now)
        // Example: with sendTime 10:00 and now 09:30 on a non-missed card, early is true; a missed
        // card is never early.
        val early = !missed && now.isBefore(settings.sendTime)
        // Branches are tried top to bottom, so the manual edition is chosen before permission,
        // readiness and quiet hours are checked; those three checks apply only to automatic
        // sending, and ManualSendButton does its own quiet-hours check.
        when {
            // 자동 발송이 없는 판에서는 문자 앱을 한 건씩 열어 직접 보내게 한다.
            !Edition.autoSms -> ManualSendButton(list, settings, missed, repo, manualState)
            !SmsSender.hasPermission(context) ->
                Text(
                    "⚠️ 설정 → 권한 점검에서 문자 권한을 허용해 주세요",
                    color = red, style = MaterialTheme.typography.bodyLarge,
                )
            !settings.ready ->
                Text(
                    "⚠️ 설정 → 문자 발송에서 테스트용 내 번호를 입력해 주세요",
                    color = red, style = MaterialTheme.typography.bodyLarge,
                )
            quietNow ->
                Text("🌙 밤 9시 ~ 아침 8시에는 보내지 않습니다", style = MaterialTheme.typography.bodyLarge)
            else -> {
                // Before the scheduled time the card names the time and whether confirmMode adds a
                // notification step, and the button offers sending right away instead.
                if (early) {
                    val sendTime = settings.sendTime
                    val action = if (settings.confirmMode) "알림이 옵니다 (확인 후 발송)"
                    else "자동으로 보냅니다"
                    Text(
                        "⏰ ${sendTime}에 $action",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                BigButton(
                    text = if (early) "지금 바로 ${list.size}건 보내기"
                    else "전체 보내기 (${list.size}건)",
                    onClick = { confirm = true },
                    error = missed,
                )
            }
        }
    }
    if (confirm) {
        // In test mode the dialog names the test phone; otherwise it states the customer count and
        // the pause between messages from intervalSec, then sends every key in the list.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = {
                Text(
                    if (settings.testMode) "내 번호로 테스트 발송"
                    else "고객에게 문자 보내기"
                )
            },
            text = {
                Text(
                    if (settings.testMode)
                        "${list.size}건을 내 번호(${settings.testPhone})로 보냅니다."
                    else
                        "고객 ${list.size}명에게 실제로 문자를 보냅니다.\n문자 사이에 ${settings.intervalSec}초씩 쉬면서 보냅니다.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    SmsScheduler.sendNow(context, list.map { it.key })
                    Toast.makeText(
                        context,
                        "보내기 시작했습니다. 알림에서 진행 상황을 볼 수 있어요.",
                        Toast.LENGTH_LONG,
                    ).show()
                }) { Text("보내기") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("취소") }
            },
        )
    }
}

/** 문자 앱을 한 명씩 여는 수동 발송 버튼과 진행 표시, 자동 넘김 effect가 합쳐진 컴포저블. */
@Composable
private fun ManualSendButton(
    list: List<OutgoingSms>,
    settings: SmsSettings,
    missed: Boolean,
    repo: CareRepository,
    state: ManualSendState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Opens the messaging app for queue entry i; an out-of-range i does nothing, so callers can
    // pass any index.
    fun open(i: Int) {
        val sms = state.queue.getOrNull(i) ?: return
        // 테스트 모드 설정에 맞춰 받는 번호와 본문을 정한다(SmsPlanner.applyTestMode).
        val (sendTo, text) = SmsPlanner.applyTestMode(sms, settings)
        // waiting becomes true only when the app actually opened; both effects below read it to
        // tell a real return from the messaging app from any other resume.
        state.waiting = Edition.openSmsApp(context, sendTo, text)
        if (!state.waiting) {
            Toast.makeText(context, "문자 앱을 열 수 없어요", Toast.LENGTH_LONG).show()
        }
    }

    // 유저가 문자 앱에서 [전송]을 누르고 돌아오면(= 이 화면이 다시 보이는 순간) 방금
    // 연 건은 이미 전송된 것으로 간주한다.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Resumes that do not follow a successful open are ignored, so nothing is logged when
        // openSmsApp failed.
        if (!state.waiting) return@LifecycleEventEffect
        // Returning to the screen is taken as a sent message; there is no check that the user
        // pressed send.
        state.waiting = false
        val sms = state.queue.getOrNull(state.index) ?: return@LifecycleEventEffect
        // The same applyTestMode call as in open is used, so the logged number and text match what
        // was put into the messaging app.
        val (sendTo, text) = SmsPlanner.applyTestMode(sms, settings)
        scope.launch { logManualSms(repo, sms, sendTo, text, settings) }
        // Advancing index changes a key of the LaunchedEffect below, which restarts it to open the
        // next entry.
        state.index += 1
    }

    // 한 건을 보내고 돌아오면 1.5초 뒤 다음 고객의 문자 앱을 이어서 연다.
    LaunchedEffect(state.index, state.waiting) {
        // Index 0 is opened directly by the start button, and an index past the end means the
        // queue is finished; e.g. with 3 entries, only indexes 1 and 2 open automatically, and
        // after the third return index is 3 and nothing opens.
        if (state.index !in 1..state.queue.lastIndex) return@LaunchedEffect
        if (state.waiting) return@LaunchedEffect
        delay(1500)
        // 기다리는 동안 상태가 바뀌었으면 열지 않는다.
        if (state.waiting || !state.running) return@LaunchedEffect
        open(state.index)
    }

    // While a queue is running, show the position and current customer, with buttons to reopen now
    // or cancel.
    if (state.queue.isNotEmpty() && state.running) {
        val current = state.queue[state.index]
        Text(
            "📨 ${state.index + 1} / ${state.queue.size} · ${current.customerName}",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            if (state.waiting) "문자 앱에서 [전송]을 누르고 이 앱으로 돌아오세요."
            else "잠시 뒤 다음 고객 문자 앱이 열려요…",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BigButton(
                text = "지금 열기",
                onClick = { open(state.index) },
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(
                onClick = { state.queue = emptyList(); state.index = 0; state.waiting = false },
                modifier = Modifier.height(64.dp),
            ) { Text("취소", fontSize = 18.sp) }
        }
        // Returns early so the done message and start button are not drawn during a run.
        return
    }

    // A queue that is kept but no longer running is shown as finished, using its own size rather
    // than the current list.
    if (state.queue.isNotEmpty()) {
        Text(
            "✔ ${state.queue.size}명 모두 보냈어요",
            color = blue,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(6.dp))
    }

    // The quiet-hours check blocks only starting a new run; a run already in progress returned
    // above.
    if (QuietHours.isQuiet(LocalTime.now())) {
        Text("🌙 밤 9시 ~ 아침 8시에는 보내지 않습니다", style = MaterialTheme.typography.bodyLarge)
        return
    }

    BigButton(
        text = "📨 순서대로 보내기 (${list.size}명)",
        onClick = { state.queue = list; state.index = 0; open(0) },
        error = missed,
    )
    Text(
        "문자 앱이 한 명씩 열려요. [전송]을 누르고 이 앱으로 돌아오면 다음 고객으로 넘어가요.",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodyMedium,
    )
}
