/*
 * Holds the customer registration form as Compose state and fills it from an existing record or
 * from photographed documents. It also previews the resulting plan change and schedule, and saves
 * the customer through the repository. Repository settings are turned into eagerly started state
 * flows so `load`, `preview` and `save` can read their current values synchronously. `recognize`
 * reads pages with DocScanner and parses them with FormParser; `applyScan` then clears the form
 * and writes each field through `applyValue`, which reuses the same change handlers the UI calls.
 * `save` validates, builds the entity from `preview`, writes it in a coroutine and then clears the
 * form with `reset`.
 */
package com.zenladex.care.ui.register

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.CustomerAddonEntity
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.domain.AddonRule
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.MonthMode
import com.zenladex.care.domain.Phone
import com.zenladex.care.domain.PlanChangeCalculator
import com.zenladex.care.domain.PlanChangeResult
import com.zenladex.care.domain.ScanField
import com.zenladex.care.domain.ScanResult
import com.zenladex.care.domain.ScheduleBuilder
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.SupportType
import com.zenladex.care.domain.FormParser
import com.zenladex.care.scan.DocScanner
import java.time.LocalDate
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RegisterViewModel(private val repo: CareRepository) : ViewModel() {
    /**
     * Eagerly started so `.value` is kept current even before any screen collects them; until the
     * repository emits, readers see the empty or default value given here.
     */
    val addonRules = repo.addonRules.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val planRules = repo.planRules.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val monthMode = repo.monthMode.stateIn(viewModelScope, SharingStarted.Eagerly, MonthMode.AFTER_MONTH_END)
    val planNames = repo.planNames.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val smsSettings = repo.smsSettings.stateIn(viewModelScope, SharingStarted.Eagerly, SmsSettings())

    // ── 기본정보 ───────────────────────────────────────────────
    var name by mutableStateOf("")
    /**
     * Only set through `onPhoneChange` or `load`, which put the cursor at the end of the text.
     */
    var phone by mutableStateOf(TextFieldValue("")); private set
    var birth by mutableStateOf(""); private set            // YYYYMMDD (8자리, 선택)
    var carrier by mutableStateOf<Carrier?>(null); private set
    var activation by mutableStateOf(LocalDate.now())

    // ── 계약사항 ───────────────────────────────────────────────
    var supportType by mutableStateOf<SupportType?>(null)
    var extraSupport by mutableStateOf(false)
    var openPlan by mutableStateOf("")
    var targetPlan by mutableStateOf("")
    var hasSubsidyDiff by mutableStateOf(true)
    var noPlanChange by mutableStateOf(false)   // 기변 없음
    /**
     * Ids are only meaningful for the current carrier, because `addonsForCarrier` filters rules by
     * carrier, so `onCarrierChange` clears this set when the carrier changes.
     */
    var selectedAddonIds by mutableStateOf<Set<Long>>(emptySet()); private set
    /**
     * Scanned amounts are used only to derive `hasSubsidyDiff`; `save` writes null for both
     * subsidy columns.
     */
    private var scannedOpenSubsidy: Long? = null      // 스캔 금액 보관
    private var scannedTargetSubsidy: Long? = null

    // ── SMS/메모 ───────────────────────────────────────────────
    var smsConsent by mutableStateOf(true)
    var memo by mutableStateOf("")

    // 수정 모드(null 이면 신규 등록). 고객 + 부가(id 포함)를 함께 둔다.
    var editing by mutableStateOf<Pair<CustomerEntity, List<CustomerAddonEntity>>?>(null); private set

    var scanning by mutableStateOf(false); private set   // 촬영 문서 분석 중
    var scanCandidates by mutableStateOf<Map<ScanField, List<String>>>(emptyMap()); private set
    var scanUncertain by mutableStateOf<Set<ScanField>>(emptySet()); private set
    var scanned by mutableStateOf(false); private set
    var scanText by mutableStateOf(""); private set
    // 촬영한 서류 묶음과, 분석이 끝나 읽어 둔 페이지
    var capturedPages by mutableStateOf<List<Uri>>(emptyList()); private set
    /**
     * Pages from earlier scans, kept so that a later `recognize` can parse old and new pages
     * together.
     */
    private var readPages: List<DocScanner.Page> = emptyList()

    var showErrors by mutableStateOf(false); private set

    // ── 수정 모드 ──────────────────────────────────────────────
    fun load(customer: CustomerEntity, addons: List<CustomerAddonEntity>) {
        // Clears any scan or previous edit state first, so that fields the record does not set
        // start from their defaults.
        reset()
        editing = customer to addons
        name = customer.name
        // 전화는 커서를 끝으로
        phone = TextFieldValue(customer.phone, TextRange(customer.phone.length))
        birth = customer.birthDate
        // `valueOf` throws IllegalArgumentException if the stored name matches no enum constant;
        // the same applies to `supportType` below.
        carrier = Carrier.valueOf(customer.carrier)
        activation = customer.activationDate
        supportType = SupportType.valueOf(customer.supportType)
        extraSupport = customer.extraSupport
        openPlan = customer.openPlan
        targetPlan = customer.targetPlan
        noPlanChange = customer.planChangeKind == "NONE"
        // For any other kind, the difference is derived from stored amounts, e.g. open 300000 and
        // target 200000 gives true, and a null on either side gives false.
        hasSubsidyDiff = when (customer.planChangeKind) {
            "NO_DIFF" -> false
            "UNKNOWN", "HAS_DIFF" -> true
            else -> customer.openSubsidy != null && customer.targetSubsidy != null &&
                customer.openSubsidy > customer.targetSubsidy
        }
        val addonNames = addons.map { it.name }.toSet()
        // Carrier must already be set, because `addonsForCarrier` filters on it; saved add-ons are
        // matched by name, so a name with no current rule is dropped.
        selectedAddonIds = addonsForCarrier().filter { it.name in addonNames }.map { it.id }.toSet()
        smsConsent = customer.smsConsent
        memo = customer.memo
    }

    fun cancelEdit() = reset()

    fun addCapturedPage(uri: Uri) { capturedPages = capturedPages + uri }

    // 서류 촬영을 취소한다 — 저장해 둔 임시 사진도 정리.
    fun cancelCapture(context: Context) {
        capturedPages = emptyList()
        DocScanner.clearPhotos(context)
    }

    // 전체 재촬영 — 입력·선택을 비운다.
    fun startOverScan() = reset()

    // 촬영한 서류 묶음을 분석해 폼을 채운다. 기존 스캔 결과가 있으면 누적(추가 사진).
    fun recognize(context: Context, pages: List<Uri>, onError: (String) -> Unit) {
        if (pages.isEmpty()) return
        // Earlier pages are kept only when a previous scan finished; otherwise this call starts
        // fresh.
        val preserved = if (scanned) readPages else emptyList<DocScanner.Page>()
        capturedPages = emptyList()
        scanning = true
        // The application context is passed into the coroutine so it does not hold the calling
        // screen.
        val appContext = context.applicationContext
        viewModelScope.launch {
            try {
                val read = DocScanner.readText(appContext, pages)
                val all = preserved + read
                // The current plan-name list is handed to the parser together with the text of
                // every page, old and new.
                applyScan(FormParser.parse(all.map { it.text }, planNames.value))
                // Must be assigned after `applyScan`, because `applyScan` calls `reset`, which
                // empties `readPages`.
                readPages = all
                // Each page gets a header such as "[사진 2: 1080×1920 · engine]", and the pages are
                // joined with a separator line.
                scanText = all.mapIndexed { i, p ->
                    "[사진 ${i + 1}: ${p.width}×${p.height} · ${p.engine}]\n${p.text}"
                }.joinToString("\n\n──────\n\n")
            } catch (e: Exception) {
                // If reading or parsing throws, `readPages` and `scanText` are not updated and the
                // caller only gets the message.
                onError("글자를 읽지 못했습니다. 밝은 곳에서 다시 찍어 주세요. (${e.message})")
            } finally {
                // Runs on success and on failure, so the busy flag never stays set.
                scanning = false
            }
        }
    }

    private fun applyScan(r: ScanResult) {
        // Also clears `editing`, so a scan during an edit turns the form into a new registration.
        reset()
        val c = r.candidates
        // 모호 여부와 무관하게 일단 채운다.
        c.forEach { (f, v) -> v.firstOrNull()?.let { applyValue(f, it) } }
        val uncertain = mutableSetOf<ScanField>()
        // Any of these core fields that the parser did not find at all is marked for the user to
        // check.
        uncertain += listOf(ScanField.NAME, ScanField.PHONE, ScanField.BIRTH, ScanField.CARRIER, ScanField.ACTIVATION)
            .filter { it !in c }
        // A detected "no plan change" is always flagged for confirmation, because it hides the
        // plan and support checks below.
        if (ScanField.NO_PLAN_CHANGE in c) uncertain += ScanField.NO_PLAN_CHANGE
        // `noPlanChange` is read here after the scanned values have been applied above.
        if (!noPlanChange) {
            uncertain += listOf(ScanField.SUPPORT, ScanField.PLAN).filter { it !in c }
            // 지원금 유형인데 목표 지원금을 못 읽었으면 확인 대상
            if (supportType == SupportType.SUBSIDY && ScanField.TARGET_SUBSIDY !in c) {
                uncertain += ScanField.TARGET_SUBSIDY
            }
        }
        scanCandidates = c
        // Merges the locally derived set with the fields the parser itself reported as ambiguous.
        scanUncertain = uncertain + r.ambiguous
        scanned = true
    }

    // 사용자가 모호 필드의 후보를 하나 고른다 — 즉시 폼에 반영.
    fun pickCandidate(field: ScanField, value: String) {
        applyValue(field, value)
        // The chosen field is no longer shown as uncertain; the candidate list in `scanCandidates`
        // is left unchanged.
        scanUncertain = scanUncertain - field
    }

    private fun applyValue(field: ScanField, value: String) {
        when (field) {
            ScanField.NAME -> name = value
            // Goes through the UI handlers so that scanned text gets the same formatting and
            // carrier-change rules as typed input.
            ScanField.PHONE -> onPhoneChange(TextFieldValue(value))
            ScanField.BIRTH -> onBirthChange(value)
            // A value that is not an enum name, or not an ISO date for ACTIVATION, is ignored and
            // leaves the field unchanged.
            ScanField.CARRIER -> runCatching { Carrier.valueOf(value) }.getOrNull()?.let { onCarrierChange(it) }
            ScanField.ACTIVATION -> runCatching { LocalDate.parse(value) }.getOrNull()?.let { activation = it }
            ScanField.SUPPORT -> runCatching { SupportType.valueOf(value) }.getOrNull()?.let { supportType = it }
            // Only the exact string "true" sets it; any other value sets false.
            ScanField.EXTRA_SUPPORT -> extraSupport = value == "true"
            ScanField.SUBSIDY -> {
                scannedOpenSubsidy = value.toLongOrNull()
                updateDiffFromScan()
            }
            ScanField.PLAN -> openPlan = value
            ScanField.TARGET_PLAN -> targetPlan = value
            ScanField.TARGET_SUBSIDY -> {
                scannedTargetSubsidy = value.toLongOrNull()
                updateDiffFromScan()
            }
            ScanField.NO_PLAN_CHANGE -> noPlanChange = value == "true"
        }
    }

    // ── 입력 변경 ──────────────────────────────────────────────
    fun onPhoneChange(input: TextFieldValue) {
        val f = Phone.format(input.text)
        phone = TextFieldValue(f, TextRange(f.length))
    }
    /**
     * Keeps only digits and truncates to 8, e.g. "1990-05-12" becomes "19900512".
     */
    fun onBirthChange(input: String) { birth = Phone.digits(input).take(8) }
    fun onCarrierChange(value: Carrier) {
        // The add-on selection is cleared only on an actual change, so choosing the same carrier
        // again keeps it.
        if (carrier != value) selectedAddonIds = emptySet()
        carrier = value
    }
    private fun updateDiffFromScan() {
        val o = scannedOpenSubsidy
        val t = scannedTargetSubsidy
        // Decided only when both amounts are known, e.g. 300000 vs 200000 gives true and equal
        // amounts give false; with one missing, the current value stays.
        if (o != null && t != null) hasSubsidyDiff = o > t
    }
    fun toggleAddon(id: Long) {
        selectedAddonIds = if (id in selectedAddonIds) selectedAddonIds - id else selectedAddonIds + id
    }

    // ── 파생 ───────────────────────────────────────────────────
    fun addonsForCarrier(): List<AddonRule> =
        carrier?.let { c -> addonRules.value.filter { it.carrier == c } } ?: emptyList()
    private fun selectedAddons(): List<AddonRule> =
        addonsForCarrier().filter { it.id in selectedAddonIds }

    /**
     * These flags stay false until `save` sets `showErrors`, so an empty form shows no errors
     * before the first save attempt.
     */
    val nameError get() = showErrors && name.isBlank()
    val phoneError get() = showErrors && !Phone.isValid(phone.text)
    val carrierError get() = showErrors && carrier == null
    val supportTypeError get() = showErrors && supportType == null && !noPlanChange

    data class Preview(val plan: PlanChangeResult, val items: List<ScheduleItem>)

    /**
     * Returns null when no carrier is chosen, or, if a plan change applies, when the support type
     * is missing or no plan rule exists for the carrier.
     */
    fun preview(): Preview? {
        val c = carrier ?: return null
        val mode = monthMode.value
        val plan = when {
            noPlanChange -> PlanChangeResult.none(activation)
            else -> {
                val st = supportType ?: return null
                // 통신사에 맞는 첫 규칙
                val rule = planRules.value.firstOrNull { it.carrier == c } ?: return null
                PlanChangeCalculator.calculate(
                    activation, st, extraSupport, hasSubsidyDiff, rule, mode
                )
            }
        }
        /**
         * The schedule uses the same activation date and month mode as the plan calculation, plus
         * only the add-ons that are valid for the carrier.
         */
        val items = ScheduleBuilder.build(activation, targetPlan, plan, selectedAddons(), mode)
        return Preview(plan, items)
    }

    fun save(onSaved: (name: String, updated: Boolean) -> Unit) {
        // Set before validation so that a failed save shows the field errors.
        showErrors = true
        if (name.isBlank() || !Phone.isValid(phone.text) || carrier == null) return
        if (supportType == null && !noPlanChange) return
        // If no plan rule matches the carrier, `save` returns without saving and no error flag
        // describes why.
        val p = preview() ?: return
        val customer = CustomerEntity(
            name = name.trim(),
            phone = Phone.format(phone.text),
            birthDate = birth,
            carrier = carrier!!.name,
            activationDate = activation,
            supportType = if (noPlanChange) SupportType.SELECTIVE.name else supportType!!.name,
            extraSupport = extraSupport && !noPlanChange,
            openPlan = if (noPlanChange) "" else openPlan.trim(),
            targetPlan = if (noPlanChange) "" else targetPlan.trim(),
            openSubsidy = null,
            targetSubsidy = null,
            smsConsent = smsConsent,
            memo = memo.trim(),
            planChangeDate = p.plan.date,
            selectiveDate = p.plan.selectiveDate,
            planChangeKind = p.plan.kind.name,
            subsidyDiff = p.plan.subsidyDiff
        )
        // Add-ons and month mode are captured now so the coroutine saves what the preview was
        // built from.
        val addons = selectedAddons()
        val mode = monthMode.value
        val savedName = customer.name
        // Captured before `reset` clears `editing`; it is passed as `previous` and decides the
        // `updated` flag.
        val wasEditing = editing
        viewModelScope.launch {
            repo.saveCustomer(customer, p.plan, addons, mode, previous = wasEditing)
            // The form is cleared only after the repository call returns, and then `onSaved` is
            // called.
            reset()
            onSaved(savedName, wasEditing != null)
        }
    }

    /**
     * Does not touch `capturedPages`; those are cleared by `recognize` and `cancelCapture`.
     */
    private fun reset() {
        editing = null
        readPages = emptyList()
        name = ""; phone = TextFieldValue(""); birth = ""; carrier = null
        activation = LocalDate.now()
        supportType = null; extraSupport = false
        openPlan = ""; targetPlan = ""; hasSubsidyDiff = true; noPlanChange = false
        scannedOpenSubsidy = null; scannedTargetSubsidy = null
        selectedAddonIds = emptySet()
        smsConsent = true; memo = ""
        showErrors = false
        scanCandidates = emptyMap(); scanUncertain = emptySet(); scanned = false; scanText = ""
    }
}
