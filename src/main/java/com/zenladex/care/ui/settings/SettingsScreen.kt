/*
 * Shows settings in two levels: with no category it draws a tappable list of categories, and with
 * one it draws only that category's section under a header. The caller owns the selected category
 * and gets every change through onOpenChange, which receives a category to open it and null to go
 * back to the list. Which list entries and cards appear depends on License and Edition state read
 * while composing. The display section writes font size changes back through the repository.
 */
package com.zenladex.care.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.account.License
import com.zenladex.care.data.CareRepository
import com.zenladex.care.sms.Edition
import com.zenladex.care.ui.BigChoiceRow
import com.zenladex.care.ui.SectionTitle
import com.zenladex.care.ui.theme.FontSize
import kotlinx.coroutines.launch

/**
 * Base address of the photo text-recognition service; the About section builds the privacy policy
 * link from it and hides that button if it is blank.
 */
private const val OCR_URL = "https://care-ocr.example/ocr"

/**
 * 설정 화면. 플랫 리스트가 아니라 카테고리 목록으로 보여주고, 하나를 누르면 그 섹션만.
 * [category]가 null이면 목록, 아니면 해당 섹션(+ 뒤로가기 → 목록).
 */
@Composable
fun SettingsScreen(
    repository: CareRepository,
    category: SettingsCategory?,
    onOpenChange: (SettingsCategory?) -> Unit,
) {
    // Null means the list level, where a tapped row passes its category straight to onOpenChange;
    // the return keeps the section layout below from also being drawn.
    if (category == null) {
        CategoryList(onOpen = onOpenChange)
        return
    }
    // 자식 화면에선 시스템 뒤로가기가 '앱 종료'가 아니라 설정 목록으로.
    BackHandler { onOpenChange(null) }
    // Each section scrolls as one column, so sections with many cards stay reachable on small
    // screens.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        // The header's back button does the same as the system back handler above: it reports null
        // so the caller shows the list again.
        Header(category) { onOpenChange(null) }
        // The when covers every category, so adding an entry to SettingsCategory fails to compile
        // until it gets a branch here.
        when (category) {
            SettingsCategory.ACCOUNT -> AccountCard(false)
            SettingsCategory.PAYMENT -> PaymentSection()
            SettingsCategory.STORE -> StoreInfoEditor(repository)
            SettingsCategory.SMS -> SmsSendSettings(repository)
            SettingsCategory.TEMPLATES -> SmsTemplateSettings(repository)
            SettingsCategory.RULES -> CalcRulesSection(repository)
            // Backup is the only category that stacks two titled groups: Drive auto backup first,
            // then a backup file on the phone.
            SettingsCategory.BACKUP -> {
                Group("구글 드라이브 자동 백업") { DriveBackupCard(repository) }
                Group("폰에 백업 파일") { BackupCard(repository) }
            }
            SettingsCategory.PERMISSIONS -> PermissionsSection()
            SettingsCategory.DISPLAY -> DisplaySection(repository)
            SettingsCategory.ABOUT -> AboutSection()
        }
        // Bottom space keeps the last card off the screen edge when scrolled to the end.
        Spacer(Modifier.height(32.dp))
    }
}

/** 카테고리 목록. */
@Composable
private fun CategoryList(onOpen: (SettingsCategory) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "설정",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // 결제를 쓸 수 없으면 결제 메뉴는 목록에서 뺌.
        val items = SettingsCategory.entries.filter { it != SettingsCategory.PAYMENT || paymentAvailable }
        // Each row is one tap target; clip comes before background and clickable so both the fill
        // and the ripple follow the rounded corners.
        items.forEach { c ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable { onOpen(c) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(c.icon, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the title and summary the remaining width, which keeps the
                // arrow at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(c.title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        c.summary,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
                Text("›", style = MaterialTheme.typography.titleLarge,
                     color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

// 결제 메뉴는 라이선스가 켜져 있고 자동 문자 에디션일 때만 노출.
private val paymentAvailable: Boolean get() = License.enabled && Edition.autoSms

@Composable
private fun PaymentSection() {
    // Collected with the lifecycle, so the section switches between the card and the hint if the
    // login state changes while it is shown.
    val lic by License.state.collectAsStateWithLifecycle()
    // Payment needs a signed-in account that has not been kicked; otherwise a note points the user
    // to the account category.
    if (lic.signedIn && !lic.kicked) {
        PaymentCard()
    } else {
        Note("먼저 ⚙️설정 → 👤계정에서 구글로 로그인해 주세요. 로그인한 계정으로 이용 기간이 늘어나요.")
    }
}

@Composable
private fun Header(category: SettingsCategory, onBack: () -> Unit) {
    Column {
        TextButton(onClick = onBack, content = ComposableSingletons_SettingsScreenKt.backToSettingsLabel)
        Text(
            category.icon + " " + category.title,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }
}

@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Draws the title, then the content in a plain column, so each card sits in its own titled
    // block.
    SectionTitle(title)
    Column { content() }
}

@Composable
private fun Note(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
    )
}

@Composable
private fun PermissionsSection() {
    // Without auto SMS only the notification card is shown, and the return skips the SMS, alarm
    // and battery groups.
    if (!Edition.autoSms) {
        // 자동 문자가 없는 에디션은 알림만.
        Note("발송 시간에 \"오늘 보낼 문자\" 알림이 오려면 알림이 켜져 있어야 합니다.")
        Group("알림") { NotificationCard() }
        return
    }
    Note("자동 문자가 제때 나가려면 아래가 모두 초록색이어야 합니다.")
    Group("문자 보내기") { SmsPermissionCard() }
    Group("알림") { NotificationCard() }
    // The exact alarm group appears only on API 31 and above, where scheduling exact alarms has
    // its own user-controlled permission; older versions skip it.
    if (Build.VERSION.SDK_INT >= 31) {
        Group("알람 및 리마인더") { ExactAlarmCard() }
    }
    Group("배터리") { BatteryCard() }
}

@Composable
private fun DisplaySection(repository: CareRepository) {
    val scope = rememberCoroutineScope()
    // Until the repository's flow emits, the choice row shows NORMAL.
    val fontSize by repository.fontSize.collectAsStateWithLifecycle(initialValue = FontSize.NORMAL)
    Group("글자 크기") {
        // The save runs in a scope tied to this composition, and the row shows the new size only
        // once the repository flow emits it, not at the moment of the tap.
        BigChoiceRow(FontSize.entries, fontSize, { it.label }) { scope.launch { repository.setFontSize(it) } }
    }
}

@Composable
private fun AboutSection() {
    Note("생존노트 v0.32")
    Spacer(Modifier.height(8.dp))
    Note("고객 정보는 이 폰 안에만 저장됩니다. 사진으로 읽을 때만 사진이 글자 인식을 위해 잠시 전송되고, 서버에는 남지 않습니다.")
    // 개인정보 처리방침 — OCR 주소 기준 /privacy 경로.
    if (OCR_URL.isNotBlank()) {
        val ctx = LocalContext.current
        // The link is built on each tap: a trailing slash and then a trailing /ocr are stripped
        // before /privacy is appended, so host/ocr/ and host/ocr both become host/privacy, and an
        // address without /ocr just gets /privacy added.
        TextButton(onClick = {
            val privacyUrl = OCR_URL.removeSuffix("/").removeSuffix("/ocr") + "/privacy"
            runCatching {
                // runCatching swallows any failure to start the view intent, such as no app being
                // able to open the link, so the tap then does nothing.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)))
            }
        }) { Text("개인정보 처리방침", style = MaterialTheme.typography.bodyLarge) }
    }
}
