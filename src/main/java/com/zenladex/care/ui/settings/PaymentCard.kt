/*
 * Shows the bank-transfer payment card for buying a usage pass. It loads payment info once, then
 * lets the user pick a plan and submit a depositor name, claim a free plan, or cancel a pending
 * request. Every server call goes through the local refresh helper. That helper holds a busy flag
 * so only one call runs at a time, and it writes the outcome into the shared info and error state.
 * The when block then picks one view from that state: load error, loading, not ready, pending
 * request, or the plan form.
 */
package com.zenladex.care.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenladex.care.account.License
import com.zenladex.care.account.Payment
import com.zenladex.care.domain.won
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.CheckRow
import com.zenladex.care.ui.FieldLabel
import com.zenladex.care.ui.theme.Blue as blue
import com.zenladex.care.ui.theme.Green as green
import com.zenladex.care.ui.theme.Orange as orange
import com.zenladex.care.ui.theme.Red as red
import kotlin.text.isBlank
import kotlin.text.split
import kotlin.text.take
import kotlin.text.trim
import kotlinx.coroutines.launch

@Composable
fun PaymentCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Once loaded, info keeps its last successful value when a later call fails; null means
    // nothing has loaded yet, which selects the loading or load-error branch.
    var info by remember { mutableStateOf<Payment.Info?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds a plan id, not a plan, and is matched against info.plans on each recomposition, so an
    // id missing from the list counts as no choice.
    var selectedPlan by remember { mutableStateOf<String?>(null) }
    var depositor by remember { mutableStateOf("") }

    // Runs one suspend call and folds its Result into the shared state. A call made while busy is
    // dropped, not queued, so a double tap sends one request. On failure info is left as it was
    // and only error changes; on success error is cleared.
    fun refresh(block: suspend () -> Result<Payment.Info>) {
        if (busy) return
        busy = true
        scope.launch {
            block().onSuccess { info = it; error = null }
                .onFailure { error = it.message }
            val li = info?.last
            // Whenever the latest request held in info is a confirmed promo, License.silentCheck
            // runs after every completed call. That includes the first load, and failed calls,
            // where info still holds the older value. busy is cleared only after this line.
            if (li?.promo == true && li.status == "CONFIRMED") License.silentCheck(ctx)
            busy = false
        }
    }

    // Keyed on Unit, so the first load runs once when the card enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { refresh { Payment.info(ctx) } }

    val last = info?.last

    // Passes true unless the latest request is pending; a null info or a null last also gives
    // true.
    StatusBox(last?.pending != true) {
        Text("💳 이용권 결제 (무통장입금)", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        val i = info
        when {
            // Only a failure with nothing loaded gets a retry button. Once info exists, later
            // errors fall through to the other branches and are printed only at the foot of the
            // plan form.
            error != null && i == null -> {
                Text(error!!, color = red, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = { refresh { Payment.info(ctx) } }) { Text("다시 시도") }
            }
            i == null -> Text("불러오는 중…", style = MaterialTheme.typography.bodyMedium)
            !i.ready -> Text("결제 안내를 준비 중이에요.", style = MaterialTheme.typography.bodyMedium)

            // ① 입금 대기(확인 중) — 사장님께 계좌번호 다시 보여줌
            i.last?.pending == true -> {
                val l = i.last
                Text("⏳ 입금 확인 기다리는 중", color = orange, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                // l!! cannot fail here because the branch condition already required last to be
                // non-null.
                Text("${l!!.planLabel} · ${l.price.won()} · 입금자명 \"${l.depositor}\"", style = MaterialTheme.typography.bodyLarge)
                AccountLine(i, clipboard::setText)
                Text("입금이 확인되면 이용 기간이 자동으로 늘어나요. 확인 뒤 계정 화면의 [이용 상태 다시 확인]을 누르면 바로 반영돼요.", style = MaterialTheme.typography.bodyMedium)
                // Cancel goes through refresh, so the info it returns replaces this pending view.
                TextButton(onClick = { refresh { Payment.cancel(ctx) } }) { Text("결제 요청 취소") }
            }

            else -> {
                // 최근 확정 표시
                val confirmed = i.last?.takeIf { it.status == "CONFIRMED" }
                if (confirmed != null) {
                    Text(
                        if (confirmed.promo) "🎁 무료 이벤트로 ${confirmed.planLabel} 이용권을 받았어요"
                        else "✔ 최근 결제: ${confirmed.planLabel} (${confirmed.price.won()}) 입금 확인 완료",
                        color = green, style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (i.plans.any { it.free }) {
                    // Turns a three-part, dash-separated promoUntil into year, month and day
                    // words; toInt drops leading zeros, so a month part of 03 shows as 3. A string
                    // that does not split into exactly three parts is shown unchanged.
                    val pu = i.promoUntil.split("-").let { d -> if (d.size == 3) "${d[0]}년 ${d[1].toInt()}월 ${d[2].toInt()}일" else i.promoUntil }
                    Text("🎁 ${pu}까지 설치 이벤트! 1년 이용권을 고르면 결제 없이 바로 드려요. (매장당 1번)",
                        color = orange, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                }
                // 반려된 최근 신청이 있으면 안내
                val rejected = i.last?.takeIf { it.status == "REJECTED" }
                if (rejected != null) {
                    Text(
                        "⚠️ 지난 신청(${rejected.depositor}, ${rejected.price.won()})은 입금을 확인하지 못했어요. 입금자명을 확인하고 다시 신청해 주세요.",
                        color = red, style = MaterialTheme.typography.bodyMedium,
                    )
                }

                FieldLabel("1. 요금제 고르기")
                i.plans.forEach { p ->
                    val label = if (p.free) "${p.label} · 무료 🎁 (원래 ${p.price.won()})" else "${p.label} · ${p.price.won()}"
                    CheckRow(label, selectedPlan == p.id, { selectedPlan = p.id })
                }

                // chosen stays null until a listed plan is selected, which shows the paid form;
                // its submit button then reports the missing plan with a toast.
                val chosen = i.plans.firstOrNull { it.id == selectedPlan }
                if (chosen?.free == true) {
                    Spacer(Modifier.height(8.dp))
                    BigButton(if (busy) "받는 중…" else "🎁 1년 이용권 무료로 받기", {
                        // The free path sends an empty depositor name.
                        val planId = selectedPlan ?: return@BigButton
                        refresh { Payment.request(ctx, planId, "") }
                    })
                } else {
                    FieldLabel("2. 아래 계좌로 입금")
                    AccountLine(i, clipboard::setText)

                    FieldLabel("3. 입금자명 (통장에 찍히는 이름)")
                    OutlinedTextField(
                        value = depositor,
                        onValueChange = { depositor = it.take(20) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyLarge,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    BigButton(if (busy) "보내는 중…" else "입금 신청", {
                        val planId = selectedPlan
                        when {
                            planId == null -> Toast.makeText(ctx, "요금제를 골라 주세요", Toast.LENGTH_SHORT).show()
                            // Blank means empty or whitespace only; a name that passes is sent
                            // trimmed.
                            depositor.isBlank() -> Toast.makeText(ctx, "입금자명을 넣어 주세요", Toast.LENGTH_SHORT).show()
                            else -> refresh { Payment.request(ctx, planId, depositor.trim()) }
                        }
                    })
                }

                error?.let { Text(it, color = red, style = MaterialTheme.typography.bodyMedium) }
                Text(
                    "입금자명이 다르면 확인이 늦어질 수 있어요. 로그인한 구글 계정(${License.state.value.email})으로 이용 기간이 늘어나요.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun AccountLine(info: Payment.Info, copy: (AnnotatedString) -> Unit) {
    val ctx = LocalContext.current
    Column(modifier = Modifier.padding(vertical = 4.dp), horizontalAlignment = Alignment.Start) {
        Text(
            "${info.bank} ${info.account}",
            color = blue, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
        )
        Text("예금주 ${info.holder}", style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = {
            copy(AnnotatedString(info.account))
            Toast.makeText(ctx, "계좌번호를 복사했어요", Toast.LENGTH_SHORT).show()
        }) { Text("계좌번호 복사") }
    }
}

private val retryLabel: @Composable RowScope.() -> Unit = { Text("다시 불러오기") }

private val requestCancelLabel: @Composable RowScope.() -> Unit = {
    Text("신청 취소 / 다시 신청", color = Color.Gray)
}

private val copyAccountNumberLabel: @Composable RowScope.() -> Unit = {
    Text("계좌번호 복사")
}
