/*
 * Room table row for an add-on rule: carrier, name, and a period stored as a type string plus an
 * integer value.
 */
package com.zenladex.care.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "addon_rules")
data class AddonRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val carrier: String,
    val name: String,
    val periodType: String,
    val periodValue: Int,
)
