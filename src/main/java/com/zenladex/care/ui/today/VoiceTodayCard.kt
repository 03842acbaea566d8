/*
 * Shows a card of today's voice calls and of the calls still planned, or shows nothing when both
 * lists are empty. Two repository flows feed it: the call log and the retry flag. The call log
 * becomes `VoiceAttempt` history for `VoicePlanner.today`, which returns the targets still to
 * call. The accent turns red when any of today's calls ended as `NO_POINTS`. After `sendTime`, a
 * button starts calls through `VoiceScheduler.callNow` unless `QuietHours` says it is quiet now.
 */
package com.zenladex.care.ui.today

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.QuietHours
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.SmsTarget
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.domain.VoiceAttempt
import com.zenladex.care.domain.VoicePlanner
import com.zenladex.care.domain.VoiceStatus
import com.zenladex.care.sms.VoiceScheduler
import com.zenladex.care.ui.settings.voiceStatusText
import com.zenladex.care.ui.settings.voiceTypeLabel
import com.zenladex.care.ui.theme.blue
import com.zenladex.care.ui.theme.red
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

@Composable
fun VoiceTodayCard(
    repo: CareRepository,
    targets: List<SmsTarget>,
    store: StoreInfo,
    settings: SmsSettings,
    onOpenVoice: () -> Unit,
) {
    val context = LocalContext.current
    // Until each flow emits, `calls` is empty and retry is off, so the first frame may show only
    // planner results or nothing.
    val calls by repo.voiceCalls.collectAsStateWithLifecycle(initialValue = emptyList())
    val retryEnabled by repo.voiceRetry.collectAsStateWithLifecycle(initialValue = false)
    // `today` and `zone` are read on every recomposition, so the day boundary moves only when the
    // card recomposes.
    val today = LocalDate.now()
    val zone = ZoneId.systemDefault()
    // `TEST` calls are dropped from the visible list and from the `failedPoint` count.
    val todays = calls
        .filter { Instant.ofEpochMilli(it.createdAt).atZone(zone).toLocalDate() == today }
        .filter { it.type != "TEST" }
    // Every call, including past days and `TEST` calls, is passed on. The planner can then see
    // earlier attempts when it decides who is still pending. Dates use the same zone as the filter
    // above.
    val attempts = calls.map {
        VoiceAttempt(it.callKey, VoiceStatus.of(it.status), Instant.ofEpochMilli(it.createdAt).atZone(zone).toLocalDate())
    }
    val pending = VoicePlanner.today(targets, today, store, attempts, retryEnabled)
    // Returning before `Column` makes the card take no space at all.
    if (todays.isEmpty() && pending.isEmpty()) return

    val failedPoint = todays.count { VoiceStatus.of(it.status) == VoiceStatus.NO_POINTS }
    val accent = if (failedPoint > 0) red else blue
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(accent.copy(alpha = 0.06f))
            .border(1.dp, accent, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text("📞 오늘 전화 안내", style = MaterialTheme.typography.titleLarge, color = accent)
        Spacer(Modifier.height(6.dp))
        // `voiceStatusText` gives a summary text and its color for each call.
        todays.forEach { call ->
            val (summary, color) = voiceStatusText(call)
            Text("• ${call.customerName} · ${voiceTypeLabel(call.type)}", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            Text(summary, style = MaterialTheme.typography.bodyMedium, color = color, modifier = Modifier.padding(start = 12.dp, bottom = 4.dp))
        }
        if (failedPoint > 0)
            Text(
                "💰 포인트가 모자라 ${failedPoint}건을 걸지 못했어요. 눌러서 충전하세요.",
                style = MaterialTheme.typography.bodyLarge,
                color = red,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onOpenVoice).padding(vertical = 6.dp),
            )
        // The minute appears only when it is non-zero. A `sendTime` of 9:00 reads "9시 ", and 9:30
        // reads "9시 30분 ".
        if (pending.isNotEmpty()) {
            val now = LocalTime.now()
            // At exactly `sendTime`, `isBefore` is false, so the card switches to the "걸 예정" text
            // and the button.
            val beforeSend = now.isBefore(settings.sendTime)
            Text(
                text = if (beforeSend) {
                    "⏰ ${settings.sendTime.hour}시 ${
                        settings.sendTime.minute.takeIf { it > 0 }?.let { "${it}분 " }.orEmpty()
                    }자동으로 걸어요: " + pending.joinToString { it.customerName }
                } else "걸 예정: " + pending.joinToString { it.customerName },
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The clock is read again on click, because the card may have been composed earlier. A
            // tap during quiet hours only shows a toast.
            if (!beforeSend) OutlinedButton(
                onClick = {
                    if (QuietHours.isQuiet(LocalTime.now())) Toast.makeText(context, "밤 9시부터 아침 8시까지는 전화를 걸지 않아요", Toast.LENGTH_LONG).show()
                    else {
                        // The short toast appears as soon as `callNow` returns, without waiting
                        // for any call result.
                        VoiceScheduler.callNow(context)
                        Toast.makeText(context, "전화 안내를 걸고 있어요", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp).padding(top = 6.dp),
            ) { Text("📞 지금 걸기 (${pending.size}건)") }
        }
    }
}
