package com.zenladex.care.forms

import com.zenladex.care.domain.StoreInfo
import java.time.LocalDate

/**
 * 신청서 한 장에 들어갈 내용. newPlanName이 비어 있으면 요금제 변경 없음.
 */
data class FormRequest(
    val customerName: String,
    val customerBirth: String,              // 고객 정보의 생년월일 그대로
    val customerPhone: String,
    val newPlanName: String,
    val addonsToTerminate: List<String>,    // 해지할 부가서비스 이름
    val store: StoreInfo,
    val today: LocalDate
)
