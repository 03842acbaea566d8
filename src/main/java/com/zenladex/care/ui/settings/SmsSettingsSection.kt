/*
 * Two settings screens for automatic SMS. One covers sending options and a test message; the other
 * edits the message templates. Both collect SmsSettings from the repository and draw nothing until
 * the first value arrives. Every control builds a copy of the current settings with one field
 * changed and saves it in a coroutine, and the screen redraws when the flow emits the saved value.
 * Edition.autoSms picks which controls appear and whether a test message goes out in the
 * background or through the phone's SMS app.
 */
package com.zenladex.care.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.Phone
import com.zenladex.care.domain.QuietHours
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.domain.Templates
import com.zenladex.care.sms.Edition
import com.zenladex.care.sms.SmsScheduler
import com.zenladex.care.sms.SmsSender
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.FieldLabel
import com.zenladex.care.ui.theme.Orange as orange
import java.time.LocalTime
import kotlinx.coroutines.launch

/** 자동 문자 — 발송 설정 (테스트 문자·시간·항목) */
@Composable
fun SmsSendSettings(repo: CareRepository) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value is null, so the screen stays empty until the repository emits real
    // settings.
    val smsSettings by repo.smsSettings.collectAsStateWithLifecycle(null)
    val store by repo.storeInfo.collectAsStateWithLifecycle(StoreInfo())
    val s = smsSettings ?: return

    // The comparison uses the settings from the composition that created this lambda. The daily
    // job is rescheduled only when the send time changes. Scheduling runs after the save finishes
    // because both steps are in the same coroutine.
    fun save(newSettings: SmsSettings) {
        scope.launch {
            repo.saveSmsSettings(newSettings)
            if (newSettings.sendTime != s.sendTime) {
                SmsScheduler.scheduleDaily(ctx, newSettings.sendTime, true)
            }
        }
    }

    // Permission is read once and remembered across recompositions. After that it changes only
    // through the SmsPermissionCard callback, which is shown only in the auto-send build.
    var hasPermission by remember { mutableStateOf(SmsSender.hasPermission(ctx)) }

    // ── 자동 문자 권한 (자동발송 빌드에서만) ──
    if (Edition.autoSms) {
        SmsPermissionCard { granted -> hasPermission = granted }
    }

    // ── 테스트 모드 안내 ──
    if (s.testMode) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .background(orange.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            Text(
                "🧪 테스트 모드가 켜져 있어요",
                fontWeight = FontWeight.Bold,
                color = orange,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                "지금은 모든 자동 문자가 고객 대신 내 번호로 갑니다.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // This saves testMode = false, which hides this card on the next emission and shows
            // the normal hint text instead.
            BigButton("테스트 모드 끄고 고객에게 보내기", { save(s.copy(testMode = false)) })
        }
    } else {
        Text(
            text = if (Edition.autoSms)
                "발송 시간이 되면 고객에게 자동으로 보냅니다."
            else
                "발송 시간이 되면 알림이 와요. 눌러서 [순서대로 보내기]를 누르면 문자 앱이 한 명씩 열려요.",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // ── 테스트 문자 ──
    FieldLabel("테스트 문자 보내 보기")
    // Keyed on the stored number, so when a save changes s.testPhone the field resets to it, with
    // the cursor at the end.
    var testPhone by remember(s.testPhone) {
        mutableStateOf(TextFieldValue(s.testPhone, TextRange(s.testPhone.length)))
    }
    // Every keystroke is reformatted by Phone.format and the cursor is forced to the end. An edit
    // in the middle of the number therefore makes the cursor jump to the end.
    OutlinedTextField(
        value = testPhone,
        onValueChange = {
            val formatted = Phone.format(it.text)
            testPhone = TextFieldValue(formatted, TextRange(formatted.length))
        },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = { Text("내 휴대폰 번호") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    )
    Spacer(Modifier.height(8.dp))
    val testNumber = testPhone.text
    // The manual build only opens the SMS app, so it needs no SMS permission. Both builds still
    // require a number that Phone.isValid accepts.
    val testSendEnabled = (hasPermission || !Edition.autoSms) && Phone.isValid(testNumber)
    // A changed number is saved first. The sample text fills the plan-change template with fixed
    // sample customer and plan values and the current store info.
    OutlinedButton(
        onClick = {
            if (testNumber != s.testPhone) save(s.copy(testPhone = testNumber))
            val msg = "[생존노트 테스트]\n" +
                Templates.fill(s.planChangeTemplate, "홍길동", store, "5G 슬림")
            if (!Edition.autoSms) {
                // openSmsApp returns false when no app could be opened; the toast is the only
                // feedback in that case.
                if (!Edition.openSmsApp(ctx, testNumber, msg)) {
                    Toast.makeText(ctx, "문자 앱을 열 수 없어요", Toast.LENGTH_LONG).show()
                }
            } else {
                // Sent in the background; a toast tells whether it went out or why not.
                scope.launch { sendSmsSettingsTest(ctx, testNumber, msg) }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = testSendEnabled,
        shape = RoundedCornerShape(14.dp),
    ) {
        Text(if (Edition.autoSms) "이 번호로 연습 문자 보내기" else "이 번호로 보내기", style = MaterialTheme.typography.bodyLarge)
    }

    // ── 고객 문자 한번에 허락받기 (자동발송 빌드에서만) ──
    if (Edition.autoSms) {
        // When this is on, sends wait for the owner to confirm the list, as the text below
        // explains.
        SwitchRow(
            text = "✋ 보내기 전에 나한테 먼저 물어보기",
            checked = s.confirmMode,
            onChange = { save(s.copy(confirmMode = it)) },
        )
    }

    if (Edition.autoSms) {
        Text(
            text = if (s.confirmMode)
                "발송 시간에 알림 → 목록 확인 → [전체 보내기]를 눌러야 보냅니다."
            else
                "발송 시간이 되면 확인 없이 바로 보냅니다.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // ── 발송 시간 (방해금지 시간대로는 옮기지 않음) ──
    FieldLabel("발송 시간 (밤 9시 ~ 아침 8시에는 보내지 않음)")
    // Each press moves the time by 30 minutes, and a step that lands inside QuietHours is dropped
    // without saving. LocalTime wraps at midnight, so 00:00 minus 30 gives 23:30, which is then
    // checked like any other time.
    Stepper(
        label = timeText(s.sendTime),
        onMinus = {
            val t = s.sendTime.minusMinutes(30)
            if (!QuietHours.isQuiet(t)) save(s.copy(sendTime = t))
        },
        onPlus = {
            val t = s.sendTime.plusMinutes(30)
            if (!QuietHours.isQuiet(t)) save(s.copy(sendTime = t))
        },
    )

    // ── 문자 사이 간격 (자동발송 빌드에서만 — 통신사 스팸 차단 방지) ──
    if (Edition.autoSms) {
        FieldLabel("문자 사이 간격 (통신사 스팸 차단 방지)")
        // The interval moves in steps of 5 and is clamped to 5..120 seconds. For example, 5 - 5 =
        // 0 is saved as 5, and 120 + 5 = 125 is saved as 120.
        Stepper(
            label = "${s.intervalSec}초",
            onMinus = { save(s.copy(intervalSec = (s.intervalSec - 5).coerceAtLeast(5))) },
            onPlus = { save(s.copy(intervalSec = (s.intervalSec + 5).coerceAtMost(120))) },
        )
    }

    // ── 문자 항목 선택 ──
    FieldLabel("보낼 문자 종류")
    // Each switch saves a copy with only its own flag changed.
    SwitchRow("개통 감사 안내 (개통일)", s.thanksOn) { save(s.copy(thanksOn = it)) }
    SwitchRow("요금제 변경 안내 (변경 가능일)", s.planChangeOn) { save(s.copy(planChangeOn = it)) }
    SwitchRow("부가·보험 해지 안내 (해지 가능일)", s.addonCancelOn) { save(s.copy(addonCancelOn = it)) }
    SwitchRow("약정 만료 · 기기 변경 안내 (개통 2년 뒤)", s.contractEndOn) { save(s.copy(contractEndOn = it)) }
}

/** 자동 문자 — 문구 편집 */
@Composable
fun SmsTemplateSettings(repo: CareRepository) {
    val scope = rememberCoroutineScope()
    val smsSettings by repo.smsSettings.collectAsStateWithLifecycle(null)
    val s = smsSettings ?: return

    // Template edits never touch the send time, so no rescheduling happens here.
    fun save(newSettings: SmsSettings) {
        scope.launch { repo.saveSmsSettings(newSettings) }
    }

    // The braces list the placeholder words that Templates.fill is expected to replace.
    Text(
        text = "바꿔 쓰는 단어: {고객명} {매장명} {요금제} {부가서비스} {매장번호}\n" +
            "광고 문구는 넣지 마세요 (정보성 안내만). 기기 변경 안내는 광고라서 맨 앞 (광고)와 수신거부 안내를 지우지 마세요.",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodyMedium,
    )

    // Each editor receives the stored text and a built-in default; saving writes only that
    // editor's template field.
    TemplateEditor(
        title = "개통 감사",
        value = s.thanksTemplate,
        defaultValue = "{고객명} 고객님, {매장명}입니다. 개통해 주셔서 감사합니다. 사용하시다 불편한 점 있으시면 언제든 연락 주세요. {매장번호}",
        onSave = { save(s.copy(thanksTemplate = it)) },
    )
    TemplateEditor(
        title = "요금제 변경 안내",
        value = s.planChangeTemplate,
        defaultValue = "{고객명} 고객님, {매장명}입니다. 오늘부터 요금제를 {요금제}(으)로 변경하실 수 있습니다. 편하실 때 연락 주시면 바로 도와드리겠습니다. {매장번호}",
        onSave = { save(s.copy(planChangeTemplate = it)) },
    )
    TemplateEditor(
        title = "부가·보험 해지 안내",
        value = s.addonCancelTemplate,
        defaultValue = "{고객명} 고객님, {매장명}입니다. 개통 시 가입하신 {부가서비스} 유지기간이 끝나 오늘부터 해지하실 수 있습니다. 연락 주시면 바로 도와드리겠습니다. {매장번호}",
        onSave = { save(s.copy(addonCancelTemplate = it)) },
    )
    TemplateEditor(
        title = "약정 만료 · 기기 변경 안내",
        value = s.contractEndTemplate,
        defaultValue = "(광고) {매장명}\n{고객명} 고객님, 개통하신 지 2년이 지나 약정이 끝났습니다. 이제 위약금 걱정 없이 새 휴대폰으로 바꾸실 수 있어요. 좋은 조건으로 안내해 드릴게요. 편하실 때 들러 주세요. {매장번호}\n수신거부: {매장번호}로 \"거부\" 회신",
        onSave = { save(s.copy(contractEndTemplate = it)) },
    )
}

/** "오전 10:00" 형태 */
private fun timeText(t: LocalTime): String {
    // Hour 0 becomes 오전 12 and hour 12 becomes 오후 12. For example, 00:05 gives "오전 12:05" and
    // 13:30 gives "오후 1:30".
    val ampm = if (t.hour < 12) "오전" else "오후"
    val h = if (t.hour % 12 == 0) 12 else t.hour % 12
    return "$ampm $h:${"%02d".format(t.minute)}"
}

/**
 * A tap anywhere on the row flips the value; the Switch itself passes its new state straight to
 * onChange.
 */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Holds no state of its own. The caller's lambdas do the bounds checks and the saving, and the
 * label shows whatever the caller last stored.
 */
@Composable
private fun Stepper(label: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = onMinus, modifier = Modifier.size(64.dp)) {
            Text("－", style = MaterialTheme.typography.headlineLarge)
        }
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.headlineMedium,
        )
        OutlinedButton(onClick = onPlus, modifier = Modifier.size(64.dp)) {
            Text("＋", style = MaterialTheme.typography.headlineLarge)
        }
    }
}

/**
 * Edits stay local until a save button is pressed.
 */
@Composable
private fun TemplateEditor(title: String, value: String, defaultValue: String, onSave: (String) -> Unit) {
    // Keyed on the stored value, so a successful save, or any other change to the stored template,
    // replaces the local draft.
    var text by remember(value) { mutableStateOf(value) }
    Spacer(Modifier.height(12.dp))
    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyMedium,
        minLines = 3,
    )
    Row(verticalAlignment = Alignment.Top) {
        // Saving is allowed only when the draft differs from the stored text and is not blank.
        TextButton(onClick = { onSave(text) }, enabled = text != value && text.isNotBlank()) {
            Text("이 문구로 저장")
        }
        // Resetting changes the draft and saves the default in one step. The button is disabled
        // once the stored text already equals the default.
        TextButton(
            onClick = {
                text = defaultValue
                onSave(defaultValue)
            },
            enabled = value != defaultValue,
        ) { Text("원래 문구로") }
    }
}
