/*
 * Holds the SMS sending configuration: send time, the gap between messages, confirm and test
 * modes, an on/off flag and a placeholder template for each of the four ScheduleItem.Type values,
 * and an optional start date. isOn and template map a type to its own flag and text. ready blocks
 * arming in test mode until testPhone passes Phone.isValid.
 */
package com.zenladex.care.domain

import java.time.LocalDate
import java.time.LocalTime

/**
 * 발송 설정.
 */
data class SmsSettings(
    val sendTime: LocalTime = LocalTime.of(10, 0),
    val intervalSec: Int = 20,                       // 발송 사이 간격(초)
    val confirmMode: Boolean = false,                // 각 문자마다 확인
    val testMode: Boolean = false,                   // 전수 발송 시 전부 테스트 번호로
    val testPhone: String = "",
    val thanksOn: Boolean = true,
    val planChangeOn: Boolean = true,
    val addonCancelOn: Boolean = true,
    val contractEndOn: Boolean = true,
    val thanksTemplate: String = "{고객명} 고객님, {매장명}입니다. 개통해 주셔서 감사합니다. 사용하시다 불편한 점 있으시면 언제든 연락 주세요. {매장번호}",
    val planChangeTemplate: String = "{고객명} 고객님, {매장명}입니다. 오늘부터 요금제를 {요금제}(으)로 변경하실 수 있습니다. 편하실 때 연락 주시면 바로 도와드리겠습니다. {매장번호}",
    val addonCancelTemplate: String = "{고객명} 고객님, {매장명}입니다. 개통 시 가입하신 {부가서비스} 유지기간이 끝나 오늘부터 해지하실 수 있습니다. 연락 주시면 바로 도와드리겠습니다. {매장번호}",
    val contractEndTemplate: String = "(광고) {매장명}\n{고객명} 고객님, 개통하신 지 2년이 지나 약정이 끝났습니다. 이제 위약금 걱정 없이 새 휴대폰으로 바꾸실 수 있어요. 좋은 조건으로 안내해 드릴게요. 편하실 때 들러 주세요. {매장번호}\n수신거부: {매장번호}로 \"거부\" 회신",
    /** 자동발송 기준일. null = 기준일 없음 */
    val startDate: LocalDate? = null,
) {
    /**
     * Tells whether messages of this type are enabled. The when has no else branch, so adding a
     * Type constant will not compile until this mapping covers it.
     */
    fun isOn(type: ScheduleItem.Type) = when (type) {
        ScheduleItem.Type.THANKS -> thanksOn
        ScheduleItem.Type.PLAN_CHANGE -> planChangeOn
        ScheduleItem.Type.ADDON_CANCEL -> addonCancelOn
        ScheduleItem.Type.CONTRACT_END -> contractEndOn
    }

    /**
     * Returns the stored text as is, with placeholders such as {고객명} still unreplaced.
     */
    fun template(type: ScheduleItem.Type) = when (type) {
        ScheduleItem.Type.THANKS -> thanksTemplate
        ScheduleItem.Type.PLAN_CHANGE -> planChangeTemplate
        ScheduleItem.Type.ADDON_CANCEL -> addonCancelTemplate
        ScheduleItem.Type.CONTRACT_END -> contractEndTemplate
    }

    /** 테스트 모드면 테스트 번호가 유효해야 '무장' 가능 */
    val ready: Boolean get() = !testMode || Phone.isValid(testPhone)
}
