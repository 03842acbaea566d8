package com.zenladex.care.domain

/**
 * 기본 문구 모음(로컬 치환).
 * 자리표시자: {고객명} {요금제} {부가서비스} {매장명} {매장번호}
 */
object Templates {

    // 약정 만료 안내
    const val CONTRACT_END =
        "(광고) {매장명}\n" +
        "{고객명} 고객님, 개통하신 지 2년이 지나 약정이 끝났습니다. " +
        "이제 위약금 걱정 없이 새 휴대폰으로 바꾸실 수 있어요. " +
        "좋은 조건으로 안내해 드릴게요. 편하실 때 들러 주세요. {매장번호}\n" +
        "수신거부: {매장번호}로 \"거부\" 회신"

    // 부가서비스 해지 안내
    const val ADDON_CANCEL =
        "{고객명} 고객님, {매장명}입니다. 개통 시 가입하신 {부가서비스} 유지기간이 " +
        "끝나 오늘부터 해지하실 수 있습니다. 연락 주시면 바로 도와드리겠습니다. {매장번호}"

    // 요금제 변경 안내
    const val PLAN_CHANGE =
        "{고객명} 고객님, {매장명}입니다. 오늘부터 요금제를 {요금제}(으)로 변경하실 수 있습니다. " +
        "편하실 때 연락 주시면 바로 도와드리겠습니다. {매장번호}"

    // 개통 감사
    const val THANKS =
        "{고객명} 고객님, {매장명}입니다. 개통해 주셔서 감사합니다. 사용하시다 불편한 점 " +
        "있으시면 언제든 연락 주세요. {매장번호}"

    /** 치환. 빈 매장명/요금제는 기본 문구로 대체. */
    fun fill(
        template: String,
        customerName: String,
        store: StoreInfo,
        plan: String = "",
        addon: String = "",
    ): String = template
        .replace("{고객명}", customerName)
        .replace("{매장명}", store.name.ifBlank { "매장" })
        .replace("{요금제}", plan.ifBlank { "원하시는 요금제" })
        .replace("{부가서비스}", addon)
        .replace("{매장번호}", store.phone)
        .trim()
}
