package com.zenladex.care.domain

/**
 * 매장(대리점) 정보 — 문구 자동치환에 사용.
 */
data class StoreInfo(
    val name: String = "",     // 매장명/대표명 ({매장명})
    val phone: String = "",    // 매장번호 ({매장번호})
    val staff: String = "",    // 상담사 성함
)
