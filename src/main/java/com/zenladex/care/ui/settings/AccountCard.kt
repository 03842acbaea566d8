/*
 * Shows the account's sign-in and license status from License.state and runs the Google
 * authorization flow. signIn calls License.authorize. The result either carries a token, which
 * goes straight to check, or a pending intent for the consent screen, whose result the consent
 * launcher turns into a token for check. check sends the token to License.check, and show turns
 * the answer into a colored message. An OtherDevice answer with a token opens a dialog that runs
 * check again with move = true. One busy flag, shared by every flow, stops the buttons from
 * starting a second request while one is running.
 */
package com.zenladex.care.ui.settings

import android.app.Activity
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.account.License
import com.zenladex.care.domain.korean
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.theme.Green as green
import com.zenladex.care.ui.theme.Red as red
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

/** 서버가 준 epoch 밀리초를 "5월 3일(금)" 꼴로. */
private fun Long.day(): String = Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate().korean()

// 구글 계정 로그인과 이용 상태. 잠금 화면, 설정 마법사의 로그인 단계, 설정 → 계정에서 쓴다.
// [showUid]이면 문의할 때 불러 줄 이 폰의 기기 ID를 함께 보여 준다.
@Composable
fun AccountCard(showUid: Boolean = true) {
    // Used by every License call and by the ANDROID_ID lookup below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomposes whenever License publishes a new state, so the heading and buttons follow
    // sign-in, sign-out and kicked changes without any local copy.
    val state by License.state.collectAsStateWithLifecycle()

    // 한 번에 한 흐름만. busy인 동안 버튼은 아무것도 하지 않는다.
    var busy by remember { mutableStateOf(false) }
    // 마지막 동작의 결과 안내와 그 색.
    var message by remember { mutableStateOf<Pair<String, Color>?>(null) }
    // (토큰, 다른 기기 이름). null이 아니면 이 폰으로 옮길지 묻는다.
    var takeover by remember { mutableStateOf<Pair<String, String>?>(null) }

    // 서버 확인 결과를 안내로 바꾼다. 토큰이 있을 때만 다른 기기에서 옮겨 올 수 있다.
    fun show(check: License.Check?, token: String?) {
        // Each answer replaces the previous message, and a null check clears it, so no old result
        // stays on screen.
        message = when (check) {
            null -> null
            License.Check.Ok -> "✔ 이용 상태를 확인했어요" to green
            License.Check.NeedLogin -> "구글 로그인이 풀렸어요. 다시 로그인해 주세요." to red
            License.Check.MoveLimit -> "기기를 옮길 수 있는 횟수를 다 썼어요. 판매처에 문의해 주세요." to red
            is License.Check.OtherDevice -> {
                // Only the token paths ask to move the account; silentCheck passes null here, so a
                // re-check that finds another device shows the message but no dialog.
                if (token != null) takeover = token to check.name
                "다른 폰(${check.name})에서 이 계정을 쓰고 있어요." to red
            }
            is License.Check.Failed -> "확인하지 못했어요: ${check.message}" to red
        }
    }

    // Sets busy before launching and clears it after show returns. It does not test busy itself:
    // signIn guards before reaching here, and the takeover dialog calls it directly.
    fun check(token: String, move: Boolean = false) {
        busy = true
        scope.launch {
            // The token goes to show as well, so an OtherDevice answer to a move attempt can open
            // the dialog again.
            show(License.check(context, token, takeover = move), token)
            busy = false
        }
    }

    // Shared by the authorize failure and the consent-result failure; an exception with no message
    // falls back to a generic retry hint.
    fun fail(e: Throwable) {
        busy = false
        message = "구글 로그인 실패: ${e.message ?: "다시 시도해 주세요"}" to red
    }

    // 계정 선택/동의 화면에서 돌아오면 토큰을 꺼내 서버에 확인한다. 취소하면 busy만 푼다.
    val consent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        val got = result.data
        // A cancelled picker comes back with a non-OK code or no data, and then only busy is
        // released.
        if (result.resultCode == Activity.RESULT_OK && got != null) {
            // A null access token just releases busy, with no message.
            runCatching { License.resultFrom(context, got).accessToken }
                .onSuccess { token -> if (token != null) check(token) else busy = false }
                .onFailure { e -> fail(e) }
        } else {
            busy = false
        }
    }

    // Single entry point from the sign-in button.
    fun signIn() {
        // Repeated taps while a flow is running are ignored.
        if (busy) return
        busy = true
        // Clears the last result so it is not shown next to the new attempt.
        message = null
        scope.launch {
            runCatching { License.authorize(context) }
                .onSuccess { res ->
                    val pendingIntent = res.pendingIntent
                    val token = res.accessToken
                    when {
                        // 동의가 필요하면 동의 화면을 띄우고, 결과는 consent에서 이어 받는다.
                        res.hasResolution() && pendingIntent != null ->
                            consent.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
                        // No consent was needed and a token is already present, so it goes
                        // straight to the server check.
                        token != null -> check(token)
                        else -> busy = false
                    }
                }
                .onFailure { e -> fail(e) }
        }
    }

    // kicked overrides signedIn, so a kicked account is treated as not ok: red heading and the
    // sign-in button again.
    val ok = state.signedIn && !state.kicked
    StatusBox(ok) {
        Text(
            when {
                // Checked before signedIn, because a kicked state can still have signedIn true.
                state.kicked -> "⚠️ 다른 폰에서 이 계정으로 로그인했어요"
                state.signedIn -> "✔ 구글 계정으로 로그인됨"
                else -> "🔑 아직 로그인하지 않았어요"
            },
            color = if (ok) green else red,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (state.email.isNotBlank()) Text(state.email, style = MaterialTheme.typography.bodyLarge)
        if (state.signedIn) {
            Text(
                when (state.status) {
                    // A date of 0 or less is treated as unknown and shows the undated text
                    // instead.
                    License.Status.TRIAL -> if (state.trialEnds > 0) "무료 체험: ${state.trialEnds.day()}까지" else "무료 체험 중"
                    License.Status.PAID -> if (state.paidUntil > 0) "이용 기간: ${state.paidUntil.day()}까지" else "이용 중"
                    License.Status.EXPIRED -> "이용 기간이 끝났어요. ⚙️설정 → 결제에서 연장할 수 있어요."
                },
                color = if (state.status == License.Status.EXPIRED) red else Color.Unspecified,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text(
                "자동 문자를 쓰려면 사장님 구글 계정으로 로그인해 주세요. 이용 기간은 이 계정에 묶여요.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (showUid) {
            // ANDROID_ID can come back null, and then the literal "unknown" is shown.
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
            Text("기기 ID: $id", style = MaterialTheme.typography.bodyMedium)
        }
        // The Pair is split into text and color.
        message?.let { (text, color) -> Text(text, color = color, style = MaterialTheme.typography.bodyMedium) }
        Spacer(Modifier.height(8.dp))
        // Not ok shows sign-in, and ok shows re-check and sign-out; the labels switch while busy
        // is set.
        if (!ok) {
            BigButton(if (busy) "로그인하는 중…" else "구글 계정으로 로그인", { signIn() })
        } else {
            OutlinedButton(
                onClick = {
                    if (!busy) {
                        busy = true
                        // busy is set before the coroutine starts, so a second tap during the
                        // check is ignored.
                        scope.launch { show(License.silentCheck(context), null); busy = false }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
            ) { Text(if (busy) "확인하는 중…" else "🔄 이용 상태 다시 확인") }
            // Does not look at busy; the status change reaches the card through License.state.
            TextButton(onClick = { License.signOut(context); message = null }) { Text("로그아웃") }
        }
    }

    // 다른 폰이 쓰던 계정을 이 폰으로 옮길지 묻는다. 옮기면 그 폰은 밀려난다.
    takeover?.let { (token, name) ->
        AlertDialog(
            onDismissRequest = { takeover = null },
            confirmButton = {
                TextButton(onClick = { takeover = null; check(token, move = true) }) { Text("이 폰으로 옮기기") }
            },
            dismissButton = { TextButton(onClick = { takeover = null }) { Text("취소") } },
            title = { Text("이 폰에서 쓸까요?") },
            text = { Text("이 계정은 지금 $name 에서 쓰고 있어요. 이 폰으로 옮기면 그 폰에서는 자동 문자가 멈춰요.") },
        )
    }
}
