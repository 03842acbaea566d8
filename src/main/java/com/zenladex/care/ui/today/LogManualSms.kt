/*
 * Records a manually sent SMS through the repository, passing the recipient and text unchanged and
 * taking only the test-mode flag from the settings.
 */
package com.zenladex.care.ui.today

import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.OutgoingSms
import com.zenladex.care.domain.SmsSettings

internal suspend fun logManualSms(
    repository: CareRepository,
    sms: OutgoingSms,
    to: String,
    text: String,
    settings: SmsSettings,
) {
    // 수동 발송은 마지막 인자 없이(null) 기록한다.
    repository.logSms(
        sms,
        to,
        text,
        settings.testMode,
        null,
    )
}
