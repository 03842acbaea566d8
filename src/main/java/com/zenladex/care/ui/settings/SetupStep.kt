/*
 * Lists the setup guide's steps, from welcome through permissions and backup to a test text, each
 * pairing a user-facing title with the reason it is needed; declaration order sets each step's
 * ordinal.
 */
package com.zenladex.care.ui.settings

/** 설정 안내 단계. 단계마다 제목과 필요한 이유를 담는다. */
enum class SetupStep(val title: String, val why: String) {
    WELCOME(
        "👋 생존노트에 오신 걸 환영해요",
        "개통 고객의 요금제 변경일·부가서비스 해지일을 계산해서, 그날 안내 문자를 자동으로 보내 드려요.",
    ),
    LOGIN(
        "🔑 구글 계정으로 로그인",
        "비밀번호 없이 구글 계정으로 로그인해요. 로그인한 뒤 이용권 결제 또는 판매처에서 이용 기간을 받으면 쓸 수 있어요.",
    ),
    STORE(
        "🏪 매장 정보",
        "안내 문자 끝에 매장명과 매장 번호가 들어가요.",
    ),
    NOTIFICATION(
        "🔔 알림 허용",
        "문자를 보내기 전 확인 요청, 보낸 결과, 실패 안내를 알림으로 알려 드려요.",
    ),
    SMS(
        "📩 문자 보내기 허용",
        "고객에게 안내 문자를 자동으로 보내려면 꼭 필요해요.",
    ),
    ALARM(
        "⏰ 알람 및 리마인더 허용",
        "정해진 발송 시간에 맞춰 정확히 보내기 위해 필요해요.",
    ),
    BATTERY(
        "🔋 배터리 최적화 예외",
        "폰이 절전 상태여도 문자가 제때 나가도록 해 줘요.",
    ),
    DRIVE(
        "☁️ 구글 드라이브 백업",
        "고객 정보를 사장님 구글 드라이브에 하루 한 번 자동으로 백업해요. 폰을 바꿔도 그대로 옮길 수 있어요.",
    ),
    /**
     * The test step sends a single text to the owner's own number to preview the customer notice.
     */
    TEST(
        "🧪 테스트 문자 보내 보기",
        "고객에게 가는 안내 문자가 어떻게 보이는지, 내 번호로 1통 보내서 확인해 보세요.",
    ),
}
