package com.zenladex.care.domain

/** 부가서비스 제약 (사업자별) */
data class AddonRule(
    val id: Long = 0,
    val carrier: Carrier,
    /** 부가서비스 이름: 보험, 마이스마트콜 등 */
    val name: String,
    /** 유지 기간 */
    val period: Period,
)
