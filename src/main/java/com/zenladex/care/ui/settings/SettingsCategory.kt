/*
 * Lists the settings sections, each with an emoji icon, a Korean title and a one-line summary.
 */
package com.zenladex.care.ui.settings

/**
 * Sections shown on the main "설정" screen (목차).
 */
enum class SettingsCategory(
    val icon: String,
    val title: String,
    val summary: String,
) {
    /**
     * Declaration order sets each entry's ordinal and the order of values(), so moving entries
     * reorders any list built from values().
     */
    ACCOUNT("👤", "계정", "구글 로그인, 이용 기간, 사용 기기"),
    PAYMENT("💳", "결제하기", "이용권 결제 (무통장입금), 입금 확인 상태"),
    STORE("🏪", "매장 정보", "매장명, 매장 번호, 담당 직원"),
    SMS("📩", "문자 발송", "테스트 모드, 발송 시간, 문자 간격, 종류별 켜기"),
    TEMPLATES("✏️", "문자 문구", "개통 감사 · 요금제 변경 · 부가/보험 해지"),
    RULES("📐", "계산 규칙", "M+N개월 계산, 요금제 변경 시점, 유지기간"),
    BACKUP("💾", "백업 · 데이터", "구글 드라이브 자동 백업, 백업 파일, 복원"),
    PERMISSIONS("✅", "권한 점검", "문자, 알림, 알람, 배터리"),
    DISPLAY("🔠", "화면", "글자 크기"),
    ABOUT("ℹ️", "앱 정보", "버전"),
}
