/*
 * Runs a first-run setup wizard. The step list is filtered by OS level and edition, the saved
 * index picks the current step, and a per-step check gates the forward button. That check reads
 * live system and license state, so it reruns whenever the step, a resume counter, the test-sent
 * flag or the license state changes. The last step's button records onboarding through the
 * repository. TestSmsStep builds a sample message from the saved SMS settings and the store info,
 * then opens the SMS app or sends the message directly, and reports success through onSent so the
 * parent's saved flag flips.
 */
package com.zenladex.care.ui.settings

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.account.License
import com.zenladex.care.backup.Battery
import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.Phone
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.domain.Templates
import com.zenladex.care.sms.Edition
import com.zenladex.care.sms.SmsAlarm
import com.zenladex.care.sms.SmsSender
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.FieldLabel
import com.zenladex.care.ui.theme.Green as green
import com.zenladex.care.ui.theme.Red as red
import kotlinx.coroutines.launch

/** 이 폰에서 실제로 필요한 단계만 (자동 문자가 없는 판은 SMS·배터리 단계가 없다) */
private fun stepsForThisPhone() = SetupStep.entries.filter { step ->
    when (step) {
        // The notification step is kept only on API 33 and up, where posting notifications is a
        // runtime permission; below that it is dropped from the list.
        SetupStep.NOTIFICATION -> Build.VERSION.SDK_INT >= 33
        SetupStep.SMS, SetupStep.BATTERY -> Edition.autoSms
        // Exact-alarm access became a separate grant on API 31, so older phones skip this step.
        SetupStep.ALARM -> Edition.autoSms && Build.VERSION.SDK_INT >= 31  // 자동 문자가 없으면 알람을 안 쓴다
        else -> true
    }
}

/**
 * 실제로 허용됐는가 — '다음'을 막는 근거.
 */
private fun stepDone(context: Context, step: SetupStep, testSent: Boolean): Boolean = when (step) {
    // The checks for notifications, SMS, battery and alarms read current system state on every
    // call; they do not update by themselves, so the caller must rerun them after the user
    // returns.
    SetupStep.NOTIFICATION -> NotificationManagerCompat.from(context).areNotificationsEnabled()
    SetupStep.SMS -> SmsSender.hasPermission(context)
    SetupStep.BATTERY -> Battery.isExempt(context)
    SetupStep.ALARM -> SmsAlarm.canScheduleExact(context)
    // 라이선스를 쓰는 판에서는 로그인돼 있고 밀려나지 않았어야 한다
    SetupStep.LOGIN -> !License.enabled || (License.state.value.signedIn && !License.state.value.kicked)
    SetupStep.TEST -> testSent                    // 보내 보기 전엔 시작하지 못한다
    else -> true
}

/**
 * 첫 실행 설정 화면. 단계마다 허용이 끝나야 다음으로 넘어간다.
 */
@Composable
fun SetupScreen(repo: CareRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Built once without keys. It depends only on build constants and the edition, so a recreated
    // screen gets the same list and the saved index still points at the same step.
    val steps = remember { stepsForThisPhone() }
    var i by rememberSaveable { mutableIntStateOf(0) }
    // steps[i] stays in range because i only decreases when i > 0 and only increases when it is
    // not the last index.
    val step = steps[i]
    val last = i == steps.lastIndex
    // 뒤로가기도 '넘기기'가 아니다 — 지나온 자리를 다시 여는 것뿐이다. 첫 단계에서만 앱을 닫게 둔다.
    BackHandler(enabled = i > 0) { i-- }

    // 설정에서 허용을 켜고 돌아오면 '완료'로 바뀌어야 한다 (권한 창 띄운 직후도 마찬가지)
    var resumeTick by remember { mutableIntStateOf(0) }
    // Each resume bumps this counter. It exists only as a key for done below.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick++ }

    // 글자를 보내 봤는가 — 회전을 넘어서도 남아야 한다
    var testSent by rememberSaveable { mutableStateOf(false) }

    // 로그인 상태가 바뀌면 완료 여부를 다시 본다
    val license by License.state.collectAsStateWithLifecycle()
    // Grants made outside Compose are invisible to recomposition, so these keys force stepDone to
    // rerun. For example, the user enables notifications in system settings and returns, ON_RESUME
    // moves resumeTick from 0 to 1, and done becomes true. The license key covers sign-in changes,
    // because stepDone reads License.state.value without observing it.
    val done = remember(step, resumeTick, testSent, license) { stepDone(context, step, testSent) }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        // 몇 단계 중 어디쯤인지
        Text("${i + 1} / ${steps.size}", style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        // 1f forces float division. With 6 steps, i = 0 gives about 0.17 and the last step gives
        // 1.0; integer division would show 0 until the end.
        LinearProgressIndicator(
            progress = { (i + 1f) / steps.size },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 16.dp),
        )

        // weight(1f) gives the leftover height to the scrolling body, so the counter, progress bar
        // and buttons stay in place.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(step.title, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text(step.why, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(20.dp))

            when (step) {
                SetupStep.NOTIFICATION -> NotificationCard()
                // The card can request a recheck of done directly, without waiting for ON_RESUME.
                SetupStep.SMS -> SmsPermissionCard { resumeTick++ }
                SetupStep.BATTERY -> BatteryCard()
                SetupStep.ALARM -> ExactAlarmCard()
                SetupStep.LOGIN -> AccountCard(showUid = false)
                // testSent is held here, not in TestSmsStep, so it survives leaving and reopening
                // the step.
                SetupStep.TEST -> TestSmsStep(repo, testSent, onSent = { testSent = true })
                SetupStep.WELCOME -> Text(
                    "• 고객 정보는 서버로 보내지 않고 이 폰 안에만 저장돼요.\n" +
                        "• 몇 가지 허용만 해 두면 그다음부터는 자동이에요.\n" +
                        "• 허용은 나중에 꺼져도 ⚙️설정 → 권한 점검에서 다시 켤 수 있어요.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                SetupStep.STORE -> StoreInfoEditor(repo)
                SetupStep.DRIVE -> {
                    DriveBackupCard(repo)
                    Text(
                        "• 예전 폰에서 쓰던 고객이 있으면 [드라이브에서 복원]을 누르세요.\n" +
                            "• 지금 연결하지 않아도 ⚙️설정 → 백업 · 데이터에서 언제든 켤 수 있어요.",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            }
        }

        // The hint appears only while done is false, which is the same condition that disables the
        // forward button.
        if (!done) Text(
            // 막힌 이유를 알려 준다
            when (step) {
                SetupStep.LOGIN -> "👆 로그인해야 다음으로 넘어갈 수 있어요"
                SetupStep.TEST -> "👆 테스트 문자를 보내야 시작할 수 있어요"
                else -> "👆 위 버튼으로 허용해야 다음으로 넘어갈 수 있어요"
            },
            modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge,
            color = red, fontWeight = FontWeight.Bold,
        )

        // 이전 = 테두리 버튼, 다음/시작하기 = 큰 버튼
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Previous button appears under the same i > 0 condition as the BackHandler.
            if (i > 0) OutlinedButton(
                onClick = { i-- }, modifier = Modifier.weight(1f).height(64.dp),
            ) { Text("이전", fontSize = 24.sp) }
            // On the last step, i is not changed; the click only launches repo.setOnboarded().
            BigButton(
                text = if (last) "시작하기" else "다음",
                onClick = { if (last) scope.launch { repo.setOnboarded() } else i++ },
                // 허용을 켜기 전엔 눌러도 안 나간다
                enabled = done,
                modifier = Modifier.weight(2f),
            )
        }
    }
}

/**
 * 테스트 문자를 내 번호로 보내 본다. 보내야 [시작하기]가 열린다.
 */
@Composable
private fun TestSmsStep(repository: CareRepository, sent: Boolean, onSent: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Nothing is drawn until smsSettings emits a non-null value, because the initial value is
    // null.
    val saved = repository.smsSettings.collectAsStateWithLifecycle(initialValue = null).value ?: return
    // StoreInfo() fills the template until the first real emission arrives.
    val store by repository.storeInfo.collectAsStateWithLifecycle(initialValue = StoreInfo())

    // Remembered without a key, so the field is seeded once from the first loaded testPhone with
    // the caret at the end; later settings emissions do not overwrite the user's typing.
    var phone by remember { mutableStateOf(TextFieldValue(saved.testPhone, TextRange(saved.testPhone.length))) }

    // An empty field is not marked as an error; only non-empty, invalid text is.
    FieldLabel("내 번호", isError = phone.text.isNotEmpty() && !Phone.isValid(phone.text))
    // Every edit is reformatted by Phone.format and the caret is moved to the end, so a caret
    // placed mid-number does not stay there.
    OutlinedTextField(
        value = phone,
        onValueChange = { input -> Phone.format(input.text).let { phone = TextFieldValue(it, TextRange(it.length)) } },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = { Text("010-1234-5678") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )

    Spacer(Modifier.height(12.dp))
    BigButton("📨 내 번호로 테스트 문자 보내기", {
        // Validation comes first, so neither branch below saves or sends an invalid number.
        if (!Phone.isValid(phone.text)) {
            Toast.makeText(context, "010으로 시작하는 번호 11자리를 입력해 주세요", Toast.LENGTH_SHORT).show()
            return@BigButton
        }
        // A fixed sample name and plan fill the plan-change template, so the user sees a realistic
        // message.
        val text = "[생존노트 테스트]\n" + Templates.fill(saved.planChangeTemplate, "홍길동", store, "5G 슬림")

        // 자동 문자가 없는 판은 문자 앱을 열어 보낸다
        if (!Edition.autoSms) {
            // The number is saved in its own coroutine, which is not awaited before the SMS app
            // opens.
            scope.launch { repository.saveSmsSettings(saved.copy(testPhone = phone.text)) }
            // 문자 앱이 열리면 보낸 것으로 친다
            if (Edition.openSmsApp(context, phone.text, text)) onSent()
            else Toast.makeText(context, "문자 앱을 열 수 없어요", Toast.LENGTH_LONG).show()
            return@BigButton
        }

        // The permission is checked again here, since it may have been revoked after the SMS step
        // was passed.
        if (!SmsSender.hasPermission(context)) {
            Toast.makeText(context, "먼저 [이전]에서 문자 보내기를 허용해 주세요", Toast.LENGTH_LONG).show()
            return@BigButton
        }
        // The number is saved before the send, so it is kept even when sending fails.
        scope.launch {
            repository.saveSmsSettings(saved.copy(testPhone = phone.text))
            val err = SmsSender.send(context, phone.text, text)
            // 보내지 못하면 err에 이유가 온다
            if (err == null) onSent()
            Toast.makeText(context, err ?: "보냈어요. 내 폰에 문자가 왔는지 확인하세요.", Toast.LENGTH_LONG).show()
        }
    })
    // sent comes from the parent's saved flag, so this confirmation reappears after rotation.
    if (sent) Text("✔ 테스트 문자를 보냈어요. 잘 왔다면 [시작하기]를 눌러 주세요.",
        modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge,
        color = green)
    Text(
        "테스트 문자를 보내야 [시작하기]가 눌려요. 시작하면 발송 시간에 고객에게 자동으로 문자가 나갑니다. " +
            "테스트 문자는 ⚙️설정 → 문자 발송에서 언제든 다시 보낼 수 있어요.",
        modifier = Modifier.padding(top = 12.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
}
