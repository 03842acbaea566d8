/*
 * Renders the voice-call notice settings screen and the list of recent calls. A shared busy flag
 * lets only one network action run at a time, whether a refresh or a test call. A refresh loads
 * account data through VoiceApi.info and hands it to VoiceSync.apply, and the status box reads the
 * latest VoiceApi.last. A test call is saved as a VoiceCallEntity with type TYPE_TEST and a stored
 * status name. VoiceCallRow and voiceStatusText read that status name back when they draw each
 * row.
 */
package com.zenladex.care.ui.settings

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.account.License
import com.zenladex.care.account.VoiceApi
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.VoiceCallEntity
import com.zenladex.care.domain.Phone
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.domain.VoiceStatus
import com.zenladex.care.sms.Edition
import com.zenladex.care.sms.VoiceScheduler
import com.zenladex.care.sms.VoiceSync
import com.zenladex.care.ui.FieldLabel
import com.zenladex.care.ui.theme.blue
import com.zenladex.care.ui.theme.green
import com.zenladex.care.ui.theme.orange
import com.zenladex.care.ui.theme.red
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Tags test calls both when one is inserted below and when voiceTypeLabel picks a row's label.
 */
const val TYPE_TEST = "TEST"

/**
 * Formats a call time as month, day and 24-hour time, so a call at 9:07 on March 5 shows as "3월 5일
 * 09:07".
 */
private val WHEN = DateTimeFormatter.ofPattern("M월 d일 HH:mm")

/**
 * 음성 전화 안내 설정과 최근 전화 내역.
 */
@Composable
fun VoiceSettingsSection(repo: CareRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lic by License.state.collectAsStateWithLifecycle()
    // Comes from a state flow, so it holds no data until a refresh succeeds; every info!! below
    // sits behind a null check or the canSend guard.
    val info by VoiceApi.last.collectAsStateWithLifecycle()
    val voiceCalls by repo.voiceCalls.collectAsStateWithLifecycle(initialValue = emptyList())
    val retry by repo.voiceRetry.collectAsStateWithLifecycle(initialValue = false)
    val store by repo.storeInfo.collectAsStateWithLifecycle(initialValue = StoreInfo())

    // Shared by refresh and the test-call button, so a click made while either is running is
    // dropped.
    var busy by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var testPhone by remember { mutableStateOf<String?>(null) }

    // Runs the request in a coroutine and clears busy after both success and failure, so a failed
    // load does not lock the buttons.
    fun refresh() {
        if (busy) return
        busy = true
        scope.launch {
            VoiceApi.info(context)
                .onSuccess { VoiceSync.apply(repo, it); loadError = null }
                .onFailure { loadError = it.message }
            busy = false
        }
    }

    // 진입 시 1회 조회.
    LaunchedEffect(Unit) { refresh() }

    // The LaunchedEffect above is declared before this return, so the first refresh starts even
    // when the user is signed out.
    if (!lic.signedIn || lic.kicked) {
        Text("먼저 ⚙️설정 → 👤계정에서 구글로 로그인해 주세요.", style = MaterialTheme.typography.bodyLarge)
        return
    }

    Text(
        "요금제 변경·부가서비스 해지 날 아침, 문자와 함께 자동 음성 전화로도 안내해요. " +
            "고객 등록 화면에서 \"📞 전화로도 안내\"를 체크한 고객에게만 걸어요.",
        style = MaterialTheme.typography.bodyLarge,
    )
    Spacer(modifier = Modifier.height(10.dp))

    // 적립 현황 — 1통 걸 수 있는가, 남은 횟수
    val canSend = info != null && info!!.ready && info!!.callsLeft > 0
    StatusBox(canSend) {
        when {
            // The error shows only while info is still null; if an earlier load succeeded and a
            // later one fails, the earlier figures stay on screen and loadError is not shown.
            info == null && loadError != null ->
                Text(loadError!!, color = red, style = MaterialTheme.typography.bodyMedium)
            info == null ->
                Text("불러오는 중…", style = MaterialTheme.typography.bodyMedium)
            !info!!.ready ->
                Text(
                    "전화 안내를 준비 중이에요. 판매처가 연결을 마치면 바로 쓸 수 있어요.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            else -> {
                Text(
                    "📞 남은 포인트: ${info!!.points}포인트",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "1통 ${info!!.price}포인트 · 지금 ${info!!.callsLeft}통 걸 수 있어요.\n" +
                        "연결된 전화만 빠지고, 연결이 안 되면 돌려받아요.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        TextButton(onClick = { refresh() }) {
            Text(if (busy) "확인하는 중…" else "🔄 새로고침")
        }
    }

    FieldLabel("포인트 충전")
    // The payment card appears only in the edition where Edition.autoSms is true.
    if (Edition.autoSms) PaymentCard(true)
    else Text("포인트 충전은 판매처에 문의해 주세요.", style = MaterialTheme.typography.bodyLarge)

    FieldLabel("설정")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable { scope.launch { repo.setVoiceRetry(!retry) } },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "연결이 안 되면 다음 날 한 번 더 걸기",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                "안 받으면 그날 1분 간격으로 3번까지 다시 걸고, 이걸 켜면 " +
                    "다음 날 한 번 더 걸어요.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Switch(checked = retry, onCheckedChange = { on -> scope.launch { repo.setVoiceRetry(on) } })
    }

    // 시험 전화 — 직접 넣은 번호, 없으면 유효한 가게 번호로 실제 1통.
    FieldLabel("시험 전화")
    // testPhone stays null until the user edits the field, and the valid store number or an empty
    // string fills it until then; after any edit the field shows the Phone.format result, even
    // when it is empty.
    val testPhoneVal = testPhone ?: (store.phone.takeIf { Phone.isValid(it) } ?: "")
    OutlinedTextField(
        value = testPhoneVal,
        onValueChange = { testPhone = Phone.format(it) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        label = { Text("받을 번호") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )
    OutlinedButton(
        onClick = send@{
            // The number is checked before busy, so a bad number always gets a toast, while a
            // valid one is dropped silently if another action is running.
            if (!Phone.isValid(testPhoneVal)) {
                Toast.makeText(context, "휴대폰 번호를 넣어 주세요", Toast.LENGTH_SHORT).show()
                return@send
            }
            if (busy) return@send
            busy = true
            scope.launch {
                VoiceApi.test(context, testPhoneVal, store)
                    .onSuccess { dto ->
                        val r = dto.results.firstOrNull()
                        // 시험 통화도 목록에 남김.
                        if (r != null && r.ref.isNotBlank()) {
                            // The server ref is stored as both copyId and name, and customerId is
                            // 0 because no customer is linked; the status goes in as an enum name
                            // for voiceStatusText to decode later.
                            repo.insertVoiceCall(
                                VoiceCallEntity(
                                    copyId = r.ref,
                                    name = r.ref,
                                    customerId = 0L,
                                    customerName = "시험 전화",
                                    phone = testPhoneVal,
                                    type = TYPE_TEST,
                                    date = LocalDate.now(),
                                    status = r.status.name,
                                    callSid = r.id,
                                    reason = r.reason,
                                ),
                            )
                        }
                        // A null r falls to the else branch, so the toast shows the failure text
                        // with an empty reason.
                        val msg = when (r?.status) {
                            VoiceStatus.CALLING -> "시험 전화를 걸고 있어요. 곧 전화가 와요."
                            VoiceStatus.NO_POINTS -> "포인트가 모자라요. 먼저 충전해 주세요."
                            else -> "걸지 못했어요: ${r?.reason ?: ""}"
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        // 걸고 있으면 잠시 뒤 결과를 다시 확인.
                        if (r?.status == VoiceStatus.CALLING) VoiceScheduler.checkLater(context, 2)
                    }
                    .onFailure {
                        Toast.makeText(context, it.message ?: "인터넷 연결을 확인해 주세요", Toast.LENGTH_LONG).show()
                    }
                busy = false
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(top = 6.dp),
    ) {
        // The price falls back to 500 in the label until info has loaded.
        Text("📞 시험 전화 걸기 (${info?.price ?: 500}포인트)")
    }

    FieldLabel("최근 전화 안내")
    // This check and the loop below both run, and the loop draws nothing when the list is empty.
    if (voiceCalls.isEmpty()) {
        Text(
            "아직 건 전화가 없어요.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // Shows at most the first 30 rows in the order the repository's flow gives them.
    voiceCalls.take(30).forEach { row ->
        VoiceCallRow(row)
        HorizontalDivider()
    }
}

@Composable
fun VoiceCallRow(row: VoiceCallEntity) {
    // The status text and its color come from voiceStatusText, so the time line below takes that
    // color.
    val (text, color) = voiceStatusText(row)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
    ) {
        Text(
            "${row.customerName} · ${voiceTypeLabel(row.type)}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
        // createdAt is read as epoch milliseconds and shown in the device's time zone.
        Text(
            "$text · ${Instant.ofEpochMilli(row.createdAt).atZone(ZoneId.systemDefault()).format(WHEN)}",
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Any type not listed here, including an empty one, gets the generic notice label.
 */
fun voiceTypeLabel(type: String): String = when (type) {
    "PLAN_CHANGE" -> "요금제 변경 안내"
    "ADDON_CANCEL" -> "부가서비스 해지 안내"
    TYPE_TEST -> "시험 전화"
    else -> "안내 전화"
}

/** 상태 → (글, 색). */
fun voiceStatusText(row: VoiceCallEntity): Pair<String, Color> =
    when (VoiceStatus.of(row.status)) {
        VoiceStatus.REQUESTED, VoiceStatus.CALLING -> "⏳ 거는 중" to blue
        // A call is only marked as heard when the row's listened flag is set.
        VoiceStatus.DONE -> (if (row.listened) "✔ 연결됨 · 안내 들음" else "✔ 연결됨") to green
        VoiceStatus.FAILED -> "📵 연결 안 됨 (포인트 돌려받음)" to orange
        VoiceStatus.NO_POINTS -> "💰 포인트가 모자라 걸지 않음" to red
        // Infix to binds more loosely than +, so the reason is added to the text before the pair
        // is built; a reason of "busy" gives "⚠️ 걸지 못함 · busy" in red, and a blank reason adds
        // nothing.
        VoiceStatus.ERROR -> "⚠️ 걸지 못함" +
            (if (row.reason.isNotBlank()) " · ${row.reason}" else "") to red
    }
