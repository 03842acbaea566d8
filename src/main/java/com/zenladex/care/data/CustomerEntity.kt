/*
 * Room row for the customers table, holding a customer's contact details, carrier and plan
 * choices, subsidy amounts, consent flag and the dates for a planned plan change. Room needs a
 * TypeConverter to store the LocalDate columns.
 */
package com.zenladex.care.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * An id of 0 with autoGenerate lets Room assign the key on insert, and birthDate's ColumnInfo
 * default gives the SQL column an empty-string default.
 */
@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val phone: String,
    @ColumnInfo(defaultValue = "") val birthDate: String = "",
    val carrier: String,
    val activationDate: LocalDate,
    val supportType: String,
    val extraSupport: Boolean,
    val openPlan: String,
    val targetPlan: String,
    val openSubsidy: Long?,
    val targetSubsidy: Long?,
    val smsConsent: Boolean,
    val memo: String,
    val planChangeDate: LocalDate,
    val selectiveDate: LocalDate,
    val planChangeKind: String,
    val subsidyDiff: Long?,
    val planChangeDone: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
