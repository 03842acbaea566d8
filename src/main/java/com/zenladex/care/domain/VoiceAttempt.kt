/*
 * Pairs a call key with its status and day for one past attempt.
 */
package com.zenladex.care.domain

import java.time.LocalDate

data class VoiceAttempt(
    val key: String,
    val status: VoiceStatus,
    val day: LocalDate,
)
