/*
 * Draws the form for registering a new customer or editing one, with all field values, errors and
 * scan state held in RegisterViewModel. The top part drives the document flow: take photos one at
 * a time through the camera, let the view model read them, then settle the fields the scan left
 * uncertain by picking a candidate. The fields below write back into the view model, and a
 * schedule preview appears whenever vm.preview() returns one. Save hands a callback to vm.save,
 * which this screen uses to show a toast and call onDone.
 */
package com.zenladex.care.ui.register

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.ScanField
import com.zenladex.care.domain.SupportType
import com.zenladex.care.domain.korean
import com.zenladex.care.domain.message
import com.zenladex.care.scan.DocScanner
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.BigChoiceRow
import com.zenladex.care.ui.CheckRow
import com.zenladex.care.ui.FieldLabel
import com.zenladex.care.ui.SectionTitle
import com.zenladex.care.ui.theme.Orange
import java.time.LocalDate

/** 스캔 후보를 고를 때 보여 줄 칸 이름. */
private val SCAN_LABELS = mapOf(
    ScanField.NAME to "이름", ScanField.PHONE to "전화번호", ScanField.BIRTH to "생년월일",
    ScanField.CARRIER to "통신사", ScanField.ACTIVATION to "개통일", ScanField.SUPPORT to "약정",
    ScanField.EXTRA_SUPPORT to "추가지원금", ScanField.SUBSIDY to "공시지원금", ScanField.PLAN to "개통 요금제",
    ScanField.TARGET_PLAN to "바꿀 요금제", ScanField.TARGET_SUBSIDY to "바꿀 요금제 지원금",
    ScanField.NO_PLAN_CHANGE to "요금제 변경 없음",
)

/** 고객 등록·수정 화면. 서류를 찍어 채우거나 직접 입력한다. */
@Composable
fun RegisterScreen(vm: RegisterViewModel, onDone: () -> Unit) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle with no initial value needs planNames to be a StateFlow.
    val planNames by vm.planNames.collectAsStateWithLifecycle()
    // The ISO text of the activation date, kept apart so half-typed dates are not thrown away.
    var activationText by rememberSaveable(vm.activation) { mutableStateOf(vm.activation.toString()) }
    // Plain remember, so the read-text panel starts hidden again after recreation.
    var showScanText by remember { mutableStateOf(false) }
    // The Uri the camera writes the current photo to.
    var shooting by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The Uri is read and cleared before anything else, and a page is added only when the camera
    // reports success and a Uri was waiting.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = shooting
        shooting = null
        if (ok && uri != null) vm.addCapturedPage(uri)
    }
    // The Uri is saved before launching so the result callback can find it; if launching throws,
    // it is cleared and a toast says the camera could not open.
    fun shoot() {
        val uri = DocScanner.newPhotoUri(context)
        shooting = uri
        runCatching { camera.launch(uri) }
            .onFailure { shooting = null; Toast.makeText(context, "카메라를 열 수 없어요", Toast.LENGTH_SHORT).show() }
    }
    // Reads every captured page; any message the view model passes back is shown as a long toast.
    fun recognize() = vm.recognize(context, vm.capturedPages) { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        // A non-null vm.editing means an existing customer is being edited.
        Text(
            if (vm.editing != null) "✏️ 고객 정보 수정" else "➕ 새 고객 등록",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 12.dp),
        )

        // ── 서류 촬영 ──
        SectionTitle("📷 가입 서류 찍어서 채우기")
        // Branches are tried in order: reading in progress, pages waiting to be read, a finished
        // scan, and otherwise the first-shot button.
        when {
            vm.scanning -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator()
                Text("글자를 읽는 중…", style = MaterialTheme.typography.bodyLarge)
            }
            vm.capturedPages.isNotEmpty() -> {
                Text("찍은 사진 ${vm.capturedPages.size}장", style = MaterialTheme.typography.bodyLarge)
                BigButton("🔍 ${vm.capturedPages.size}장 읽어서 채우기", { recognize() })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { shoot() }, Modifier.weight(1f).height(56.dp)) { Text("다음 장 찍기") }
                    OutlinedButton(onClick = { vm.cancelCapture(context) }, Modifier.weight(1f).height(56.dp)) { Text("촬영 취소") }
                }
            }
            vm.scanned -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { shoot() }, Modifier.weight(1f).height(56.dp)) { Text("사진 더 추가") }
                OutlinedButton(onClick = { vm.startOverScan(); vm.cancelCapture(context) }, Modifier.weight(1f).height(56.dp)) { Text("처음부터 다시") }
            }
            else -> BigButton("📷 서류 찍기 (여러 장이면 한 장씩)", { shoot() })
        }
        // Each uncertain field gets an orange warning; with no candidates it asks for typing,
        // otherwise tapping a chip passes that candidate to pickCandidate.
        if (vm.scanned) {
            // Fields the scan could not settle: the owner picks one of the candidates or types it.
            vm.scanUncertain.forEach { field ->
                val candidates = vm.scanCandidates[field].orEmpty()
                Text(
                    "⚠️ ${SCAN_LABELS[field]} 확인" + if (candidates.isEmpty()) ": 직접 입력해 주세요" else "",
                    color = Orange,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (candidates.isNotEmpty()) {
                    // An empty candidate string is shown as "예", and no chip starts selected.
                    BigChoiceRow(candidates, null, { it.ifEmpty { "예" } }) { vm.pickCandidate(field, it) }
                }
            }
            TextButton(onClick = { showScanText = !showScanText }) {
                Text(if (showScanText) "읽은 글자 숨기기" else "읽은 글자 보기")
            }
            // The raw read text appears only after the owner opens it.
            if (showScanText) {
                Text(
                    vm.scanText,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                        .padding(8.dp),
                )
            }
        }

        // ── 기본 정보 ──
        SectionTitle("기본 정보")
        FieldLabel("이름", isError = vm.nameError)
        OutlinedTextField(
            value = vm.name, onValueChange = { vm.name = it }, modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge, isError = vm.nameError, singleLine = true,
            placeholder = { Text("고객 이름") },
            supportingText = if (vm.nameError) ({ Text("이름을 넣어 주세요") }) else null,
        )
        FieldLabel("전화번호", isError = vm.phoneError)
        OutlinedTextField(
            value = vm.phone, onValueChange = vm::onPhoneChange, modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge, isError = vm.phoneError, singleLine = true,
            placeholder = { Text("010-0000-0000") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            supportingText = if (vm.phoneError) ({ Text("010으로 시작하는 11자리 번호를 넣어 주세요") }) else null,
        )
        FieldLabel("생년월일 (선택, 8자리)")
        OutlinedTextField(
            value = vm.birth, onValueChange = vm::onBirthChange, modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge, singleLine = true,
            placeholder = { Text("예: 19800131") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        FieldLabel("통신사", isError = vm.carrierError)
        // Carrier changes go through onCarrierChange, and the add-on list below comes from
        // addonsForCarrier.
        BigChoiceRow(Carrier.entries, vm.carrier, { it.label }) { vm.onCarrierChange(it) }
        if (vm.carrierError) Text("통신사를 골라 주세요", color = MaterialTheme.colorScheme.error)
        FieldLabel("개통일")
        // Only text that LocalDate.parse accepts updates vm.activation; e.g. "2025-3-10" fails
        // because the ISO form needs a two-digit month, so the previous date stays and is shown
        // below the field.
        OutlinedTextField(
            value = activationText,
            onValueChange = { text ->
                activationText = text
                runCatching { LocalDate.parse(text.trim()) }.getOrNull()?.let { vm.activation = it }
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge, singleLine = true,
            placeholder = { Text("예: 2025-03-10") },
            supportingText = { Text(vm.activation.korean()) },
        )

        // ── 계약 ──
        SectionTitle("계약 내용")
        // Checking it hides the contract fields but leaves their values in the view model.
        CheckRow("요금제 변경 없음 (기변 없음)", vm.noPlanChange) { vm.noPlanChange = !vm.noPlanChange }
        if (!vm.noPlanChange) {
            FieldLabel("약정", isError = vm.supportTypeError)
            BigChoiceRow(SupportType.entries, vm.supportType, { it.label }) { vm.supportType = it }
            if (vm.supportTypeError) Text("약정 종류를 골라 주세요", color = MaterialTheme.colorScheme.error)
            CheckRow("추가지원금 받음", vm.extraSupport) { vm.extraSupport = !vm.extraSupport }
            // The subsidy-difference box appears only for the SUBSIDY support type without extra
            // support.
            if (vm.supportType == SupportType.SUBSIDY && !vm.extraSupport) {
                CheckRow("바꿀 요금제로 가면 공시 차액 있음", vm.hasSubsidyDiff) { vm.hasSubsidyDiff = !vm.hasSubsidyDiff }
            }
            PlanField("개통 요금제", vm.openPlan, planNames) { vm.openPlan = it }
            PlanField("바꿀 요금제", vm.targetPlan, planNames) { vm.targetPlan = it }
        }
        // The add-on section shows only when addonsForCarrier returns something; each row toggles
        // its id in selectedAddonIds through toggleAddon.
        val addons = vm.addonsForCarrier()
        if (addons.isNotEmpty()) {
            FieldLabel("가입한 부가서비스·보험")
            addons.forEach { a ->
                CheckRow("${a.name} (${a.period.label})", a.id in vm.selectedAddonIds) { vm.toggleAddon(a.id) }
            }
        }

        // ── 문자·메모 ──
        SectionTitle("문자 · 메모")
        CheckRow("안내 문자 받기에 동의함", vm.smsConsent) { vm.smsConsent = !vm.smsConsent }
        FieldLabel("메모")
        OutlinedTextField(
            value = vm.memo, onValueChange = { vm.memo = it }, modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge, minLines = 2,
        )

        // ── 일정 미리보기 ──
        vm.preview()?.let { p ->
            SectionTitle("관리 일정 미리보기")
            Text(p.plan.message(), style = MaterialTheme.typography.bodyLarge)
            p.items.forEach { item ->
                Text("• ${item.date.korean()}  ${item.title}", style = MaterialTheme.typography.bodyLarge)
            }
        }

        Spacer(Modifier.height(16.dp))
        // The save callback gives the name and whether an existing customer was updated; the toast
        // wording follows that flag before onDone runs.
        BigButton(if (vm.editing != null) "수정 저장" else "등록하기", {
            vm.save { name, updated ->
                Toast.makeText(context, if (updated) "$name 고객 정보를 고쳤어요" else "$name 고객을 등록했어요", Toast.LENGTH_SHORT).show()
                onDone()
            }
        })
        // The summary line appears only once showErrors is set and at least one field is in error.
        if (vm.showErrors && (vm.nameError || vm.phoneError || vm.carrierError || vm.supportTypeError)) {
            Text("빨간 칸을 채워 주세요", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
        }
        if (vm.editing != null) {
            // Only shown while editing; cancelEdit runs before onDone leaves the screen.
            TextButton(onClick = { vm.cancelEdit(); onDone() }, modifier = Modifier.fillMaxWidth()) { Text("수정 취소") }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** 요금제 이름 칸. 저장된 고객들의 요금제 이름을 눌러서 넣을 수 있다. */
@Composable
private fun PlanField(label: String, value: String, known: List<String>, onChange: (String) -> Unit) {
    FieldLabel(label)
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge, singleLine = true,
    )
    // Names that start like the typed text, at most four, so the row stays on one line.
    val hints = known.filter { it.isNotBlank() && it != value && it.startsWith(value.trim()) }.take(4)
    // Hints are non-blank names that start with the trimmed value and differ from it, at most
    // four. E.g. with "Basic" typed, "Basic 5" and "Basic 7" both show, and tapping one puts it in
    // the field, after which it drops out. An empty field matches every name, so the first four
    // show.
    if (hints.isNotEmpty()) BigChoiceRow(hints, null, { it }, onChange)
}
