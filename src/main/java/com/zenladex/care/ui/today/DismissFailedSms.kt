/*
 * Dismisses a failed SMS log by passing only its id to the repository.
 */
package com.zenladex.care.ui.today

import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.SmsLogEntity

internal suspend fun dismissFailedSms(repository: CareRepository, log: SmsLogEntity) {
    repository.dismissFailure(log.id)
}
