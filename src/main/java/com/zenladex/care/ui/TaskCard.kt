/*
 * Renders one scheduled task as a card and connects its buttons to the phone's dialer, the
 * messaging app and the repository. TaskCard reads the task's customer and picks colours from the
 * task type and the missed flag. It shows a plan-change notice built by PlanChangeResult and a
 * contact hint from contactLabel. The call and text buttons go through dial and openSms, which
 * share start for launching. The third button toggles completion through repo.setDone in the
 * card's coroutine scope, and smsText picks and fills the message template for each task type.
 */
package com.zenladex.care.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.Task
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.PlanChangeResult
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.domain.Templates
import com.zenladex.care.domain.korean
import com.zenladex.care.domain.message
import com.zenladex.care.ui.theme.Blue as blue
import com.zenladex.care.ui.theme.Green as green
import com.zenladex.care.ui.theme.Orange as orange
import com.zenladex.care.ui.theme.Red as red
import java.time.LocalDate
import kotlinx.coroutines.launch

/** 자동 문자 대상인지, 직접 연락이 필요한지 알리는 안내 라벨 */
private fun contactLabel(task: Task, sms: SmsSettings?): String {
    // Consent is checked first, so a customer without SMS consent always gets the manual-contact
    // label, even when automation is on for this task type.
    if (!task.customer.smsConsent) {
        return "📞 문자 미동의 · 직접 연락 필요"
    }
    // When sms is null this check is skipped and the result falls through to the auto-SMS label,
    // with no send time appended.
    if (sms != null && !sms.isOn(task.type)) {
        return "📞 직접 연락 필요 (이 안내는 자동 문자 꺼짐)"
    }
    // For example, sms = null gives "📩 자동 문자 대상", and settings with sendTime "09:00" give "📩 자동 문자
    // 대상 (09:00 발송)".
    val timeInfo = sms?.let { " (${it.sendTime} 발송)" } ?: ""
    return "📩 자동 문자 대상$timeInfo"
}

/** 일정 카드: 고객정보 + 구분 라벨 + 안내 문구 + 3버튼 + 완료 처리 */
@Composable
fun TaskCard(
    task: Task,
    store: StoreInfo,
    repo: CareRepository,
    missed: Boolean = false,  // 못 챙긴 지난 일정이면 빨간 강조
    showDate: Boolean = false, // 날짜 표기가 필요한 경우
    sms: SmsSettings? = null,  // 문자 자동화 설정 → 직접 연락 필요 여부 표시
) {
    val ctx = LocalContext.current
    // The scope is tied to this card's composition, so coroutines launched from it are cancelled
    // when the card leaves the screen.
    val scope = rememberCoroutineScope()
    val c = task.customer
    val shape = RoundedCornerShape(16.dp)
    // Only PLAN_CHANGE titles are blue; all other task types share orange.
    val typeColor = if (task.type == ScheduleItem.Type.PLAN_CHANGE) blue else orange
    // Clipping before the background keeps the fill inside the rounded corners, and a missed card
    // adds a faint red fill and a 2dp red border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (missed) red.copy(alpha = 0.06f) else MaterialTheme.colorScheme.surface)
            .then(if (missed) Modifier.border(2.dp, red, shape) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                c.name,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Carrier.valueOf needs c.carrier to match a Carrier constant name exactly, or it
            // throws IllegalArgumentException.
            Text(Carrier.valueOf(c.carrier).label, color = blue, style = MaterialTheme.typography.titleLarge)
        }
        // The date line appears only for missed cards or when showDate is set, and missed adds the
        // suffix and red text.
        if (missed || showDate) {
            Text(
                task.date.korean() + (if (missed) " · 놓친 연락" else ""),
                fontWeight = FontWeight.Bold,
                color = if (missed) red else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(6.dp))
        // 구분 라벨: 유형별 색 적용
        Text(
            task.title,
            color = typeColor,
            style = MaterialTheme.typography.headlineMedium,
        )
        // 요금제 변경일 때: 결정된 안내 문구를 카드에 별도로 표시
        if (task.type == ScheduleItem.Type.PLAN_CHANGE) {
            // c.planChangeKind must be a PlanChangeResult.Kind constant name; for SELECTIVE no
            // notice is shown at all.
            val kind = PlanChangeResult.Kind.valueOf(c.planChangeKind)
            if (kind != PlanChangeResult.Kind.SELECTIVE) {
                // The notice is rebuilt from the customer's stored plan-change fields on each
                // composition. NO_DIFF is green, HAS_DIFF and EXTRA_SUPPORT are orange, and any
                // other kind is dimmed.
                val msg = PlanChangeResult(c.planChangeDate, kind, c.selectiveDate, c.subsidyDiff).message()
                Text(
                    msg,
                    fontWeight = FontWeight.SemiBold,
                    color = when (kind) {
                        PlanChangeResult.Kind.NO_DIFF -> green
                        PlanChangeResult.Kind.HAS_DIFF,
                        PlanChangeResult.Kind.EXTRA_SUPPORT -> orange
                        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // An empty memo hides the memo line completely.
        if (c.memo.isNotEmpty()) {
            Text("메모: ${c.memo}", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            contactLabel(task, sms),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 3버튼 할 일 행.
            //  · 버튼마다 weight(1f) → 화면 너비를 3등분
            //  · 높이 56dp
            //  · 좌우 여백 4dp
            val base = Modifier.weight(1f).height(56.dp)
            // Zero vertical padding leaves the whole 56dp height for the label, and the small
            // horizontal padding helps each label fit in a third of the row.
            val hPad = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
            OutlinedButton(
                onClick = { dial(ctx, c.phone) },
                modifier = base,
                contentPadding = hPad,
            ) { Text("전화") }
            OutlinedButton(
                onClick = { openSms(ctx, c.phone, smsText(task, store)) },
                modifier = base,
                contentPadding = hPad,
            ) { Text("문자") }
            // A done task shows an outlined cancel button that sets done back to false. Otherwise
            // a green complete button sets it to true.
            if (task.done) {
                OutlinedButton(
                    onClick = { scope.launch { repo.setDone(task, false) } },
                    modifier = base,
                    contentPadding = hPad,
                ) { Text("취소") }
            } else {
                // The toast appears right away and does not wait for setDone to finish.
                Button(
                    onClick = {
                        scope.launch { repo.setDone(task, true) }
                        Toast.makeText(ctx, "${c.name} · 처리 완료", Toast.LENGTH_SHORT).show()
                    },
                    modifier = base,
                    contentPadding = hPad,
                    colors = ButtonDefaults.buttonColors(containerColor = green),
                ) { Text("완료") }
            }
        }
        // This line repeats the done state under the buttons, so it matches the cancel button
        // shown above.
        if (task.done) {
            Text(
                "✔ 처리 완료된 일정입니다",
                color = green,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/** 일정 유형에 맞는 고객 안내 문자 */
fun smsText(task: Task, store: StoreInfo): String = when (task.type) {
    // Each branch passes only the values its template uses; for example, the plan-change text gets
    // the customer's targetPlan.
    ScheduleItem.Type.PLAN_CHANGE ->
        Templates.fill(
            "{고객명} 고객님, {매장명}입니다. 오늘부터 요금제를 {요금제}(으)로 변경하실 수 있습니다. 편하실 때 연락 주시면 바로 도와드리겠습니다. {매장번호}",
            task.customer.name, store, task.customer.targetPlan,
        )
    // A task with no addon fills the addon placeholder with an empty string.
    ScheduleItem.Type.ADDON_CANCEL ->
        Templates.fill(
            "{고객명} 고객님, {매장명}입니다. 개통 시 가입하신 {부가서비스} 유지기간이 끝나 오늘부터 해지하실 수 있습니다. 연락 주시면 바로 도와드리겠습니다. {매장번호}",
            task.customer.name, store, addon = task.addon?.name.orEmpty(),
        )
    // This template starts with an advertising marker and ends with an opt-out line, and it uses
    // the store number placeholder twice.
    ScheduleItem.Type.CONTRACT_END ->
        Templates.fill(
            "(광고) {매장명}\n{고객명} 고객님, 개통하신 지 2년이 지나 약정이 끝났습니다. 이제 위약금 걱정 없이 새 휴대폰으로 바꾸실 수 있어요. 좋은 조건으로 안내해 드릴게요. 편하실 때 들러 주세요. {매장번호}\n수신거부: {매장번호}로 \"거부\" 회신",
            task.customer.name, store,
        )
    ScheduleItem.Type.THANKS ->
        Templates.fill(
            "{고객명} 고객님, {매장명}입니다. 개통해 주셔서 감사합니다. 사용하시다 불편한 점 있으시면 언제든 연락 주세요. {매장번호}",
            task.customer.name, store,
        )
}

/**
 * ACTION_DIAL only opens the dialer with the number filled in, so the user still places the call.
 */
fun dial(ctx: Context, phone: String) = start(ctx, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

/**
 * The smsto URI sets the recipient, and the sms_body extra fills in the draft; the user still
 * sends it.
 */
fun openSms(ctx: Context, phone: String, body: String) =
    start(ctx, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", body))

/**
 * dial and openSms both launch through this helper, so a missing handler app gives a short toast
 * instead of an uncaught exception.
 */
private fun start(ctx: Context, intent: Intent) {
    try {
        ctx.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(ctx, "이 기능을 열 수 있는 앱이 없습니다", Toast.LENGTH_SHORT).show()
    }
}

/** 못 챙긴 일정 = 지난 일정 중 아직 처리 완료되지 않은 것 */
fun Task.isMissed(today: LocalDate = LocalDate.now()): Boolean = !done && date.isBefore(today)
