package com.zenladex.care.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 발송된 문자 이력.
 */
@Entity(tableName = "sms_log", indices = [Index("smsKey")])
data class SmsLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val smsKey: String,
    val customerId: Long,
    val customerName: String,
    val toPhone: String,
    val type: String,
    val text: String,
    val success: Boolean,
    val error: String = "",
    val testMode: Boolean,
    val resolved: Boolean = false,
    val sentAt: Long = System.currentTimeMillis()
)
