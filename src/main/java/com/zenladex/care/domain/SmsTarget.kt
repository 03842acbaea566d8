package com.zenladex.care.domain

import java.time.LocalDate

/** 발송 대장 생성에 필요한 고객 1명의 평탄화 입력 */
data class SmsTarget(
    val customerId: Long,
    val name: String,
    val phone: String,          // SMS 전송용
    val smsConsent: Boolean,    // 마케팅문자 수신동의
    val activationDate: LocalDate,
    /** 변경 대상 요금제명 */
    val targetPlan: String,
    /** 요금제 변경 가능일 */
    val planChangeDate: LocalDate,
    /** 요금제 변경 완료 여부 */
    val planChangeDone: Boolean,
    val addons: List<Addon>,
) {
    /**
     * Each addon has its own due date and done flag, so one customer can have several cancellation
     * dates, separate from planChangeDate.
     */
    data class Addon(
        val id: Long,
        val name: String,
        val dueDate: LocalDate,     // 해지 가능일
        val done: Boolean,          // 해지 완료 여부
    )
}
