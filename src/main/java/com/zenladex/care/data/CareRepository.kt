/*
 * Exposes customers, rules, SMS, backup and display preferences as Room-backed flows, and writes
 * user edits back through the DAO. Preferences live as string key/value setting rows. Each reader
 * maps the whole settings list, picks its key and falls back to a default when the key is missing
 * or unparsable. Tasks and SMS targets come from combining the customer flow with the add-on row
 * flow, so either table changing re-emits them. ensureDefaults seeds the rule tables and month
 * mode that the other readers expect.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.AddonRule
import com.zenladex.care.domain.DateCalculator
import com.zenladex.care.domain.DefaultRules
import com.zenladex.care.domain.MonthMode
import com.zenladex.care.domain.OutgoingSms
import com.zenladex.care.domain.PlanChangeResult
import com.zenladex.care.domain.PlanChangeRule
import com.zenladex.care.domain.SmsSettings
import com.zenladex.care.domain.SmsTarget
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.ui.theme.FontSize
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Bridges Room data and domain models. Rules and settings arrive as
 * entities from Room and are mapped to domain types.
 */
class CareRepository(private val dao: CareDao) {

    /**
     * Setting keys shared by each reader and writer below. Renaming one leaves values stored under
     * the old string unreachable, so readers fall back to their defaults.
     */
    private companion object {
        const val KEY_MONTH_MODE = "month_mode"
        const val KEY_SEEDED = "seeded"
        const val KEY_STORE_NAME = "store_name"
        const val KEY_STORE_PHONE = "store_phone"
        const val KEY_STAFF_NAME = "staff_name"
        const val KEY_SMS_TIME = "sms_time"
        const val KEY_SMS_INTERVAL = "sms_interval"
        const val KEY_SMS_CONFIRM = "sms_confirm"
        const val KEY_SMS_TEST = "sms_test"
        const val KEY_SMS_TEST_PHONE = "sms_test_phone"
        const val KEY_SMS_THANKS_ON = "sms_thanks_on"
        const val KEY_SMS_PLAN_ON = "sms_plan_on"
        const val KEY_SMS_ADDON_ON = "sms_addon_on"
        const val KEY_SMS_CONTRACT_ON = "sms_contract_on"
        const val KEY_SMS_START = "sms_start"
        const val KEY_TPL_THANKS = "tpl_thanks"
        const val KEY_TPL_PLAN = "tpl_plan"
        const val KEY_TPL_ADDON = "tpl_addon"
        const val KEY_TPL_CONTRACT = "tpl_contract"
        const val KEY_ONBOARDED = "onboarded"
        const val KEY_FONT_SIZE = "font_size"
    }

    /** Seed default rules and month mode once; later calls do nothing. */
    suspend fun ensureDefaults() {
        // The seeded marker is written only after the rules and month mode. If seeding stops
        // partway, the next call runs it again instead of leaving the tables half filled.
        if (dao.setting(KEY_SEEDED) != null) return
        DefaultRules.planChange.forEach { dao.upsertPlanRule(it.toEntity()) }
        DefaultRules.addons.forEach { dao.upsertAddonRule(it.toEntity()) }
        // Stores the same mode that the monthMode reader falls back to, so a fresh install reads
        // consistently either way.
        dao.putSetting(SettingEntity(KEY_MONTH_MODE, MonthMode.AFTER_MONTH_END.name))
        dao.putSetting(SettingEntity(KEY_SEEDED, "1"))
    }

    /**
     * Passed straight through from the DAO. tasks and smsTargets reuse these flows in their
     * combine calls.
     */
    val customers: Flow<List<CustomerEntity>> = dao.customers()
    val customerAddons: Flow<List<CustomerAddonEntity>> = dao.customerAddons()
    val planNames: Flow<List<String>> = dao.planNames()

    val addonRules: Flow<List<AddonRule>> =
        dao.addonRules().map { list -> list.map { it.toDomain() } }

    val planRules: Flow<List<PlanChangeRule>> =
        dao.planRules().map { list -> list.map { it.toDomain() } }

    /**
     * An absent key and an unknown stored name both yield AFTER_MONTH_END. For example, stored
     * text that is no longer a MonthMode constant makes valueOf throw, runCatching turns that into
     * null, and the default applies.
     */
    val monthMode: Flow<MonthMode> =
        dao.settings().map { list ->
            list.firstOrNull { it.key == KEY_MONTH_MODE }?.value
                ?.let { runCatching { MonthMode.valueOf(it) }.getOrNull() }
                ?: MonthMode.AFTER_MONTH_END
        }

    /** Care tasks built from customers and their add-on rows. */
    val tasks: Flow<List<Task>> =
        combine(customers, customerAddons, ::buildTasks)

    /** Persisted store and staff info. */
    val storeInfo: Flow<StoreInfo> =
        dao.settings().map { list ->
            StoreInfo(
                name = list.firstOrNull { it.key == KEY_STORE_NAME }?.value ?: "",
                phone = list.firstOrNull { it.key == KEY_STORE_PHONE }?.value ?: "",
                staff = list.firstOrNull { it.key == KEY_STAFF_NAME }?.value ?: "",
            )
        }

    /** SMS automation settings; unset keys fall back to defaults. */
    val smsSettings: Flow<SmsSettings> =
        flow { dao.settings().collect(SmsSettingsCollector(this, this@CareRepository)) }

    /**
     * Only the exact text "1" counts as true. "0", "true" or "yes" all read as false, and a
     * missing key returns default, so a new flag can default to on until it is first saved.
     */
    internal fun smsFlag(m: Map<String, String>, key: String, default: Boolean): Boolean =
        m[key]?.let { it == "1" } ?: default

    /**
     * Every key is written by its own putSetting call, so a failure midway leaves the earlier keys
     * saved. The test phone is trimmed and templates are stored unchanged. The SMS start date is
     * not touched here.
     */
    suspend fun saveSmsSettings(s: SmsSettings) {
        // Booleans are stored as "1"/"0" to match the smsFlag() reader above. LocalTime.toString
        // gives ISO text that LocalTime.parse reads back, for example "09:00".
        listOf(
            KEY_SMS_TIME to s.sendTime.toString(),
            KEY_SMS_INTERVAL to s.intervalSec.toString(),
            KEY_SMS_CONFIRM to if (s.confirmMode) "1" else "0",
            KEY_SMS_TEST to if (s.testMode) "1" else "0",
            KEY_SMS_TEST_PHONE to s.testPhone.trim(),
            KEY_SMS_THANKS_ON to if (s.thanksOn) "1" else "0",
            KEY_SMS_PLAN_ON to if (s.planChangeOn) "1" else "0",
            KEY_SMS_ADDON_ON to if (s.addonCancelOn) "1" else "0",
            KEY_SMS_CONTRACT_ON to if (s.contractEndOn) "1" else "0",
            KEY_TPL_THANKS to s.thanksTemplate,
            KEY_TPL_PLAN to s.planChangeTemplate,
            KEY_TPL_ADDON to s.addonCancelTemplate,
            KEY_TPL_CONTRACT to s.contractEndTemplate,
        ).forEach { (k, v) -> dao.putSetting(SettingEntity(k, v)) }
    }

    val smsLogs: Flow<List<SmsLogEntity>> = dao.smsLogs()

    /** Records the SMS start date once, if it is not set yet. */
    suspend fun ensureSmsStartDate() {
        // Later calls keep the first recorded date. The value is LocalDate's ISO text, which
        // LocalDate.parse reads back.
        if (dao.setting(KEY_SMS_START) == null) {
            dao.putSetting(SettingEntity(KEY_SMS_START, LocalDate.now().toString()))
        }
    }

    /* ---------------- backup ---------------- */

    val lastBackup: Flow<LocalDate?> =
        dao.settings().map { list ->
            list.firstOrNull { it.key == "last_backup" }?.value
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        }

    /**
     * These backup keys are literal strings rather than companion constants. Only an exact "1"
     * turns the flag on, and a missing row means off.
     */
    val driveBackupOn: Flow<Boolean> =
        dao.settings().map { it.any { e -> e.key == "drive_backup_on" && e.value == "1" } }

    /**
     * Text that LocalDateTime.parse rejects reads as null, the same as never having backed up.
     */
    val driveLastBackup: Flow<LocalDateTime?> =
        dao.settings().map { list ->
            list.firstOrNull { it.key == "drive_last_backup" }?.value
                ?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
        }

    /* ---------------- onboarding ---------------- */

    val onboarded: Flow<Boolean> =
        dao.settings().map { it.any { e -> e.key == KEY_ONBOARDED && e.value == "1" } }

    suspend fun setOnboarded() = dao.putSetting(SettingEntity(KEY_ONBOARDED, "1"))

    /* ---------------- font size ---------------- */

    val fontSize: Flow<FontSize> =
        dao.settings().map { list ->
            runCatching { FontSize.valueOf(list.firstOrNull { it.key == KEY_FONT_SIZE }?.value.orEmpty()) }
                .getOrDefault(FontSize.NORMAL)
        }

    /**
     * Stores the enum name. The fontSize reader turns a missing key into an empty string,
     * valueOf("") throws, and the result becomes NORMAL, as any unknown name does.
     */
    suspend fun setFontSize(size: FontSize) =
        dao.putSetting(SettingEntity(KEY_FONT_SIZE, size.name))

    /** SMS targets built from customers and their add-on rows. */
    val smsTargets: Flow<List<SmsTarget>> =
        combine(customers, customerAddons, ::buildSmsTargets)

    /** Keys of messages already logged as sent in the given mode. */
    suspend fun sentKeys(testMode: Boolean): Set<String> =
        dao.sentKeys(testMode).toSet()

    /**
     * Every attempt is logged. A null error marks success and is stored as an empty string, while
     * the error text is kept for failures.
     */
    suspend fun logSms(
        sms: OutgoingSms,
        toPhone: String,
        text: String,
        testMode: Boolean,
        error: String?,
    ) {
        dao.insertSmsLog(
            SmsLogEntity(
                smsKey = sms.key,
                customerId = sms.customerId,
                customerName = sms.customerName,
                toPhone = toPhone,
                type = sms.type.name,
                text = text,
                success = error == null,
                error = error ?: "",
                testMode = testMode,
            )
        )
        // Only a successful send hands its key and mode to resolveFailures. A failed attempt
        // leaves existing log rows as they are.
        if (error == null) dao.resolveFailures(sms.key, testMode)
    }

    suspend fun dismissFailure(id: Long) = dao.dismissFailure(id)

    /**
     * Trims each field before storing, and writes three separate rows.
     */
    suspend fun saveStoreInfo(info: StoreInfo) {
        dao.putSetting(SettingEntity(KEY_STORE_NAME, info.name.trim()))
        dao.putSetting(SettingEntity(KEY_STORE_PHONE, info.phone.trim()))
        dao.putSetting(SettingEntity(KEY_STAFF_NAME, info.staff.trim()))
    }

    /**
     * Save a customer and its rebuilt add-on rows. Add-on due dates come from
     * [DateCalculator.availableFrom] with [mode]; done flags are kept for rows
     * whose name and due date are unchanged. Returns the customer id.
     */
    suspend fun saveCustomer(
        customer: CustomerEntity,
        plan: PlanChangeResult,
        addons: List<AddonRule>,
        mode: MonthMode,
        previous: Pair<CustomerEntity, List<CustomerAddonEntity>>? = null,
    ): Long {
        // A new customer gets id 0. An edit reuses the previous id, so the replace below targets
        // the existing row.
        val id = previous?.first?.id ?: 0L
        val existingAddons = previous?.second.orEmpty()
        val saved = customer.copy(
            id = id,
            planChangeDate = plan.date,
            selectiveDate = plan.selectiveDate,
            planChangeKind = plan.kind.name,
            subsidyDiff = plan.subsidyDiff,
            planChangeDone = previous?.first?.let {
                // The plan-change done flag survives only if it was set and the plan date is
                // unchanged. If the date moves, or the customer is new, it resets to false.
                it.planChangeDone && it.planChangeDate == plan.date
            } ?: false,
            createdAt = previous?.first?.createdAt ?: customer.createdAt,
        )
        // Every rule yields one row with its due date recomputed from the activation date, the
        // rule period and the mode. A row keeps its done flag only when an old row has the same
        // name, the same due date and was done. Changing the activation date or the mode so that a
        // date shifts therefore clears it.
        val addonEntities = addons.map { rule ->
            val due = DateCalculator.availableFrom(customer.activationDate, rule.period, mode)
            val wasDone = existingAddons.any {
                it.name == rule.name && it.dueDate == due && it.done
            }
            CustomerAddonEntity(customerId = 0L, name = rule.name, dueDate = due, done = wasDone)
        }
        // An insert returns the id the database assigns. A replace returns the reused previous id.
        return if (previous?.first == null) {
            dao.insertCustomerWithAddons(saved, addonEntities)
        } else {
            dao.replaceCustomer(saved, addonEntities)
            saved.id
        }
    }

    suspend fun deleteCustomer(id: Long) = dao.deleteCustomer(id)

    /**
     * A task carrying an add-on row toggles that row. Otherwise the task is the customer's plan
     * change and the customer's flag is toggled.
     */
    suspend fun setDone(task: Task, done: Boolean) {
        val addonId = task.addon?.id
        if (addonId != null) dao.setAddonDone(addonId, done)
        else dao.setPlanDone(task.customer.id, done)
    }

    suspend fun saveAddonRule(rule: AddonRule) = dao.upsertAddonRule(rule.toEntity())
    suspend fun deleteAddonRule(rule: AddonRule) = dao.deleteAddonRule(rule.toEntity())
    suspend fun savePlanRule(rule: PlanChangeRule) = dao.upsertPlanRule(rule.toEntity())
    /**
     * Saved add-on due dates are not recomputed here. They follow the new mode only when a
     * customer is saved again through saveCustomer.
     */
    suspend fun setMonthMode(mode: MonthMode) =
        dao.putSetting(SettingEntity(KEY_MONTH_MODE, mode.name))
}
