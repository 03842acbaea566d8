/*
 * Provides two settings editors backed by CareRepository. CalcRulesSection renders the
 * month-counting mode, the per-carrier plan-change periods and the per-carrier add-on periods from
 * repository flows. Tapping a row stores the rule being edited in local state, which opens
 * PeriodDialog or AddonDialog. Each dialog's save or delete launches a repository write and clears
 * that state to close the dialog. StoreInfoEditor keeps editable copies of the stored store info,
 * compares them with the stored values to decide whether saving is offered, and writes a new
 * StoreInfo on save.
 */
package com.zenladex.care.ui.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.AddonRule
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.MonthMode
import com.zenladex.care.domain.Period
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.FieldLabel
import com.zenladex.care.ui.PeriodEditor
import com.zenladex.care.ui.SectionTitle
import com.zenladex.care.ui.periodFrom
import com.zenladex.care.ui.theme.Blue as blue
import kotlinx.coroutines.launch

/** 계산 규칙 — 바꾸면 앞으로 등록하는 고객부터 적용. */
@Composable
fun CalcRulesSection(repo: CareRepository) {
    val scope = rememberCoroutineScope()
    // Shows AFTER_MONTH_END and empty rule lists until each flow's first value arrives, so the
    // cards start empty and fill in afterwards.
    val monthMode by repo.monthMode.collectAsStateWithLifecycle(MonthMode.AFTER_MONTH_END)
    val planRules by repo.planRules.collectAsStateWithLifecycle(emptyList())
    val addonRules by repo.addonRules.collectAsStateWithLifecycle(emptyList())
    // A non-null value keeps the matching dialog composed below the Column; each save, delete and
    // dismiss path resets it to null.
    var editingPlan by remember { mutableStateOf<PlanField?>(null) }
    var editingAddon by remember { mutableStateOf<AddonRule?>(null) }

    Column {
        Text(
            "규칙을 바꾸면 앞으로 등록하는 고객부터 적용됩니다.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )

        SectionTitle("\"M+N개월\" 계산 방식")
        // The whole row and the radio button both write the same mode. The selection shown comes
        // back through the monthMode flow after the write, not from local state.
        MonthMode.entries.forEach { mode ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    scope.launch { repo.setMonthMode(mode) }
                }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = monthMode == mode,
                    onClick = { scope.launch { repo.setMonthMode(mode) } })
                Column {
                    Text(mode.label, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                    Text("예: ${mode.example}", style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
            }
        }

        SectionTitle("요금제 변경 가능 시점")
        Carrier.entries.forEach { carrier ->
            val rule = planRules.find { it.carrier == carrier } ?: return@forEach
            RuleCard(carrier.label) {
                // Each name's position i, not the name itself, goes into PlanField. The row at
                // position i therefore shows and edits whatever period PlanField picks for that
                // index, and reordering this list changes which period a label edits.
                listOf("공시지원금", "선택약정", "추가지원금 받은 경우").forEachIndexed { i, name ->
                    val field = PlanField(rule, i)
                    RuleRow(name, field.period.label) { editingPlan = field }
                }
            }
        }

        SectionTitle("부가서비스·보험 유지기간")
        Carrier.entries.forEach { carrier ->
            RuleCard(carrier.label) {
                addonRules.filter { it.carrier == carrier }.forEach { rule ->
                    RuleRow(rule.name, rule.period.label) { editingAddon = rule }
                }
                TextButton(
                    onClick = {
                        editingAddon = AddonRule(carrier = carrier, name = "", period = Period.Days(30))
                    },
                    modifier = Modifier.heightIn(min = 52.dp),
                ) { Text("+ ${carrier.label} 부가서비스 추가", style = MaterialTheme.typography.labelLarge) }
            }
        }
    }

    editingPlan?.let { field ->
        PeriodDialog(field.title, field.period,
            onSave = { p -> scope.launch { savePlanFieldRule(repo, field, p) }; editingPlan = null },
            onDismiss = { editingPlan = null })
    }
    editingAddon?.let { rule ->
        AddonDialog(rule,
            onSave = { updated -> scope.launch { repo.saveAddonRule(updated) }; editingAddon = null },
            onDelete = { scope.launch { repo.deleteAddonRule(rule) }; editingAddon = null },
            onDismiss = { editingAddon = null })
    }
}

/** 매장 정보 편집 — 저장된 값이 아직 없으면 아무것도 그리지 않음. */
@Composable
fun StoreInfoEditor(repo: CareRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Returns before drawing anything while the flow has not emitted yet or holds null.
    val stored = repo.storeInfo.collectAsStateWithLifecycle(null).value ?: return
    // Keyed on stored, so each new stored value replaces any unsaved edits, including the value
    // written by this screen's own save.
    var name by remember(stored) { mutableStateOf(stored.name) }
    var phone by remember(stored) { mutableStateOf(stored.phone) }
    var staff by remember(stored) { mutableStateOf(stored.staff) }
    // Edits are compared after trimming. Adding only surrounding spaces, for example A followed by
    // a space against a stored A, keeps the button in its saved state.
    val dirty = name.trim() != stored.name || phone.trim() != stored.phone || staff.trim() != stored.staff

    FieldLabel("매장명")
    OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge, placeholder = { Text("예: ○○점") }, singleLine = true)
    FieldLabel("매장 번호")
    OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge, placeholder = { Text("예: 02-000-0000") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
    FieldLabel("담당 직원 이름 (신청서 상담사·직원 칸)")
    OutlinedTextField(value = staff, onValueChange = { staff = it }, modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge, placeholder = { Text("예: 담당자 이름") }, singleLine = true)
    Spacer(Modifier.height(12.dp))
    // When nothing differs the button does nothing. Otherwise the toast appears straight away,
    // without waiting for the launched save to finish.
    BigButton(
        text = if (dirty) "매장 정보 저장" else "저장됨 ✔",
        onClick = {
            if (dirty) {
                scope.launch { repo.saveStoreInfo(StoreInfo(name, phone, staff)) }
                Toast.makeText(context, "매장 정보를 저장했습니다", Toast.LENGTH_SHORT).show()
            }
        },
    )
}

@Composable
private fun RuleCard(title: String, content: @Composable () -> Unit) {
    // Modifier order matters here. The outer 6dp padding is a gap outside the card, clip before
    // background gives the surface its rounded corners, and the last padding insets the content.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = blue)
        content()
    }
}

@Composable
private fun RuleRow(name: String, value: String, onClick: () -> Unit) {
    // Every row, including the first, starts with a divider, so the card title is also separated
    // from its rows.
    HorizontalDivider()
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name takes the remaining width, pushing the value and edit mark to the end; the
        // whole row, at least 56dp tall, is the tap target.
        Text(name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        Text("  ✏️", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun PeriodDialog(title: String, initial: Period, onSave: (Period) -> Unit, onDismiss: () -> Unit) {
    // remember has no keys, so the fields are seeded from initial once per opening. The dialog
    // leaves composition when its caller clears the edit state, so the next opening seeds them
    // again.
    var isMonths by remember { mutableStateOf(initial is Period.Months) }
    var value by remember { mutableStateOf(initial.value.toString()) }
    // Re-parsed on every recomposition; a null result from periodFrom disables the save button.
    val result = periodFrom(isMonths, value)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { PeriodEditor(isMonths, value, { isMonths = it }, { value = it }) },
        confirmButton = { TextButton(onClick = { result?.let(onSave) }, enabled = result != null) { Text("저장") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
    )
}

@Composable
private fun AddonDialog(
    initial: AddonRule, onSave: (AddonRule) -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit,
) {
    // An id of 0L gets the add title and no delete button.
    val isNew = initial.id == 0L
    var name by remember { mutableStateOf(initial.name) }
    var isMonths by remember { mutableStateOf(initial.period is Period.Months) }
    var value by remember { mutableStateOf(initial.period.value.toString()) }
    var confirmingDelete by remember { mutableStateOf(false) }
    val result = periodFrom(isMonths, value)

    // While confirming, the confirmation dialog replaces the editor dialog. The editor's
    // remembered state is kept, so cancelling returns to the editor with the typed name and period
    // intact.
    if (confirmingDelete) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            title = { Text("지울까요?") },
            text = {
                Text(
                    "${initial.carrier.label} \"${initial.name}\"을(를) 목록에서 지웁니다.\n" +
                        "이미 등록된 고객의 일정은 그대로 남습니다.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            confirmButton = { TextButton(onClick = onDelete) { Text("지우기") } },
            dismissButton = { TextButton(onClick = { confirmingDelete = false }) { Text("취소") } },
        )
        return
    }

    // Saving needs a non-blank name and a period that periodFrom accepts. The saved copy keeps the
    // original id and carrier and stores the trimmed name.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${initial.carrier.label} ${if (isNew) "부가서비스 추가" else "부가서비스 수정"}") },
        text = {
            Column {
                FieldLabel("이름")
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge, singleLine = true)
                FieldLabel("유지기간")
                PeriodEditor(isMonths, value, { isMonths = it }, { value = it })
                if (!isNew) {
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(
                        onClick = { confirmingDelete = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("목록에서 지우기") }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { result?.let { p -> onSave(initial.copy(name = name.trim(), period = p)) } },
                enabled = name.isNotBlank() && result != null,
            ) { Text("저장") }
        },
        dismissButton = { TextButton(onDismiss) { Text("취소") } },
    )
}

private val storeExampleText: @Composable () -> Unit = { Text("예: 행복모바일 OO점") }

private val phoneExampleText: @Composable () -> Unit = { Text("예: 02-123-4567") }

private val staffExampleText: @Composable () -> Unit = { Text("예: 김직원") }

private val saveLabel: @Composable RowScope.() -> Unit = { Text("저장", style = MaterialTheme.typography.labelLarge) }

private val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("취소", style = MaterialTheme.typography.labelLarge) }

private val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("삭제", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge)
}

private val cancelDeleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("취소", style = MaterialTheme.typography.labelLarge)
}

private val deleteConfirmText: @Composable () -> Unit = { Text("정말 삭제할까요?") }

private val deleteServiceLabel: @Composable RowScope.() -> Unit = {
    Text("이 부가서비스 삭제", color = MaterialTheme.colorScheme.error)
}

private val saveServiceLabel: @Composable RowScope.() -> Unit = { Text("저장", style = MaterialTheme.typography.labelLarge) }

private val cancelServiceLabel: @Composable RowScope.() -> Unit = { Text("취소", style = MaterialTheme.typography.labelLarge) }
