/*
 * Holds one stored voice call: the customer, destination phone, call type, due date and status,
 * all kept as plain strings.
 */
package com.zenladex.care.data

import java.time.LocalDate

/**
 * Both timestamps default to epoch milliseconds at construction, and id defaults to 0.
 */
data class VoiceCallEntity(
    val id: Long = 0,
    val callKey: String,
    val ref: String,
    val customerId: Long,
    val customerName: String,
    val toPhone: String,
    val type: String,
    val dueDate: LocalDate,
    val status: String,
    val remoteId: String = "",
    val listened: Boolean = false,
    val seconds: Int = 0,
    val reason: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
