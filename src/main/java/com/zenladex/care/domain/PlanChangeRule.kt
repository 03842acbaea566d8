package com.zenladex.care.domain

/** 이통사별 요금제 변경 규칙 (개월수 + 계산단위) */
data class PlanChangeRule(
    val carrier: Carrier,
    /** 지원금 기준 기간 */
    val subsidy: Period,
    /** 선택약정 기준 기간 */
    val selective: Period,
    /** 추가지원금이 있을 때 기준 기간 */
    val extraSupport: Period,
)
