/*
 * Shows the SMS send log held by CareRepository as a scrolling list of cards. HistoryScreen
 * collects the repository's smsLogs flow, counts successes and failures for a header line, and
 * passes each entry to LogCard. LogCard renders the local send time, the status, a test badge, the
 * customer, the message type, the recipient, the failure reason and the message body.
 */
package com.zenladex.care.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.SmsLogEntity
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.ui.theme.Green as green
import com.zenladex.care.ui.theme.Orange as orange
import com.zenladex.care.ui.theme.Red as red
import com.zenladex.care.ui.today.smsLabel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Month and day without zero padding, then a 24-hour clock, so a send at 2:07 pm on March 5 shows
 * as "3월 5일 14:07".
 */
private val TIME = DateTimeFormatter.ofPattern("M월 d일 HH:mm")

/** 보낸 문자 내역 — 성공/실패를 눈으로 확인한다. 실패 사유도 보여준다. */
@Composable
fun HistoryScreen(repo: CareRepository) {
    // Starts from an empty list, so the empty-state message appears until the flow first emits.
    val logs by repo.smsLogs.collectAsStateWithLifecycle(initialValue = emptyList())

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Both counts cover the whole list the repository emits; the "500" in the header is fixed
        // text and is not computed here.
        val sent = logs.count { it.success }
        val failed = logs.count { !it.success }
        Text(
            "보냄 ${sent}건 · 실패 ${failed}건 (최근 500건)",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
        )

        // The empty message sits above the LazyColumn, which still composes and holds only the
        // bottom spacer.
        if (logs.isEmpty()) {
            Text(
                "아직 보낸 문자가 없습니다",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by id keeps each card's identity when new logs shift the list; ids must be
            // unique within the list.
            items(logs, key = { it.id }) { log -> LogCard(log) }
            // Leaves space after the last card so it does not end flush with the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun LogCard(log: SmsLogEntity) {
    // Converted in the device's current time zone, so the same log can show a different clock time
    // after the zone changes.
    val time = Instant.ofEpochMilli(log.sentAt).atZone(ZoneId.systemDefault()).format(TIME)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
    ) {
        Row {
            Text(
                if (log.success) "✅ 보냄" else "❌ 실패",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                color = if (log.success) green else red,
            )
            if (log.testMode) Text("  🧪 테스트", style = MaterialTheme.typography.bodyLarge, color = orange)
            // The weighted spacer takes the leftover width and pushes the time to the right end of
            // the row.
            Spacer(Modifier.weight(1f))
            Text(time, style = MaterialTheme.typography.bodyMedium)
        }
        // The stored type string must exactly match a ScheduleItem.Type constant name, or valueOf
        // throws.
        Text(
            "${log.customerName} · ${ScheduleItem.Type.valueOf(log.type).smsLabel()}",
            style = MaterialTheme.typography.titleLarge,
        )
        Text("받는 번호: ${log.toPhone}", style = MaterialTheme.typography.bodyMedium)
        if (!log.success) {
            Text(
                "이유: ${log.error}",
                style = MaterialTheme.typography.bodyMedium,
                color = red,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Shows the full sent message, dimmed below the details.
        Text(
            log.text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )
    }
}
