/*
 * Converts each emitted list of settings rows into one SmsSettings, parsing times, dates, numbers
 * and flags by key and handing flag parsing to the repository's smsFlag. No state is kept between
 * emissions.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.SmsSettings
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.FlowCollector

class SmsSettingsCollector(
    private val downstream: FlowCollector<SmsSettings>,
    private val repository: CareRepository,
) : FlowCollector<List<SettingEntity>> {
    override suspend fun emit(value: List<SettingEntity>) {
        // associate keeps the last row for a repeated key, so a duplicated sms_time resolves to
        // its final value.
        val m = value.associate { it.key to it.value }
        // Defaults used for any missing or unparsable setting
        val base = SmsSettings()
        // Unlike the other fields, testPhone falls back to an empty string and startDate to null,
        // not to base; an unparsable value such as a time of "25:00" also yields the fallback.
        downstream.emit(
            SmsSettings(
                sendTime = m["sms_time"]?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: base.sendTime,
                intervalSec = m["sms_interval"]?.toIntOrNull() ?: base.intervalSec,
                confirmMode = repository.smsFlag(m, "sms_confirm", base.confirmMode),
                testMode = repository.smsFlag(m, "sms_test", base.testMode),
                testPhone = m["sms_test_phone"].orEmpty(),
                thanksOn = repository.smsFlag(m, "sms_thanks_on", base.thanksOn),
                planChangeOn = repository.smsFlag(m, "sms_plan_on", base.planChangeOn),
                addonCancelOn = repository.smsFlag(m, "sms_addon_on", base.addonCancelOn),
                contractEndOn = repository.smsFlag(m, "sms_contract_on", base.contractEndOn),
                thanksTemplate = m["tpl_thanks"] ?: base.thanksTemplate,
                planChangeTemplate = m["tpl_plan"] ?: base.planChangeTemplate,
                addonCancelTemplate = m["tpl_addon"] ?: base.addonCancelTemplate,
                contractEndTemplate = m["tpl_contract"] ?: base.contractEndTemplate,
                startDate = m["sms_start"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            )
        )
    }
}
