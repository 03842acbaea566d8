package com.zenladex.care.data

/**
 * Has no id field, so equality and hashing use all seven fields.
 */
data class PlanRuleEntity(
    val carrier: String,
    val subsidyType: String,
    val subsidyValue: Int,
    val selectiveType: String,
    val selectiveValue: Int,
    val extraType: String,
    val extraValue: Int
)
