/*
 * Room row holding one rule per carrier as paired type and value fields.
 */
package com.zenladex.care.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Carrier is the primary key, so a second rule for one carrier conflicts.
 */
@Entity(tableName = "plan_rules")
data class PlanRuleEntity(
    @PrimaryKey val carrier: String,
    val subsidyType: String,
    val subsidyValue: Int,
    val selectiveType: String,
    val selectiveValue: Int,
    val extraType: String,
    val extraValue: Int
)
