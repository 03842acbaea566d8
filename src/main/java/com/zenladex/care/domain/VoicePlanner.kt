package com.zenladex.care.domain

import java.time.LocalDate

/**
 * 자동 음성안내 호출 계획. 순수 함수.
 *
 * 규칙:
 *  ① 자동 음성은 '플랜 변경'·'부가서비스 해지' 안내 전용.
 *  ② 진행 중이거나 성공한 호출이 있으면 중복 호출하지 않음.
 *  ③ 당일 실패한 건은 같은 날 다시 호출하지 않음.
 *  ④ retryNextDay이면 전날 예정 건 중 실패가 1번뿐인 건을 다음 날 1회 재시도.
 */
object VoicePlanner {

    /** 자동 음성 대상 타입. */
    val TYPES = setOf(ScheduleItem.Type.PLAN_CHANGE, ScheduleItem.Type.ADDON_CANCEL)

    fun today(
        targets: List<SmsTarget>,
        today: LocalDate,
        store: StoreInfo,
        attempts: List<VoiceAttempt>,
        retryNextDay: Boolean,
    ): List<OutgoingSms> {
        val byKey = attempts.groupBy { it.key }
        val out = mutableListOf<OutgoingSms>()
        // Customers with voiceOn false get no calls; each unfinished item yields one candidate.
        for (t in targets.filter { it.voiceOn }) out += forCustomer(t, store)
        return out.filter { sms ->
            val history = byKey[sms.key].orEmpty()
            when {
                // An open or completed call blocks the key on every day, including the next-day
                // retry.
                history.any { it.status.open || it.status == VoiceStatus.DONE } -> false
                // Due today: a failure earlier today stops a second call the same day.
                sms.date == today -> history.none { it.status == VoiceStatus.FAILED && it.day == today }
                // Due yesterday: one failure yesterday gives one call today; if that also fails,
                // the count reaches two and calls stop.
                retryNextDay && sms.date == today.minusDays(1) ->
                    history.count { it.status == VoiceStatus.FAILED } == 1 &&
                        history.none { it.day == today && it.status == VoiceStatus.FAILED }
                else -> false
            }
        }
    }

    private fun forCustomer(t: SmsTarget, store: StoreInfo): List<OutgoingSms> {
        val list = mutableListOf<OutgoingSms>()
        if (!t.planChangeDone) {
            list += OutgoingSms(
                t.customerId, t.name, t.phone, ScheduleItem.Type.PLAN_CHANGE, 0L,
                t.planChangeDate,
                text(ScheduleItem.Type.PLAN_CHANGE, t.name, store, plan = t.targetPlan),
            )
        }
        t.addons.filter { !it.done }.forEach { a ->
            list += OutgoingSms(
                t.customerId, t.name, t.phone, ScheduleItem.Type.ADDON_CANCEL, a.id, a.dueDate,
                text(ScheduleItem.Type.ADDON_CANCEL, t.name, store, addon = a.name),
            )
        }
        return list
    }

    /** 자동 음성 멘트. */
    fun text(
        type: ScheduleItem.Type, name: String, store: StoreInfo,
        plan: String = "", addon: String = "",
    ): String {
        val shop = store.name.ifBlank { "휴대폰 매장" }
        val detail = when (type) {
            ScheduleItem.Type.PLAN_CHANGE -> {
                val p = plan.trim().ifEmpty { "원하시는 요금제" }
                // Appends 요금제 only when missing: "A" becomes "A 요금제", "A 요금제" stays as is.
                val suffix = if (p.endsWith("요금제")) p else "$p 요금제"
                "개통하신 휴대폰의 요금제를 오늘부터 ${suffix}로 변경하실 수 있어 안내드립니다."
            }
            ScheduleItem.Type.ADDON_CANCEL -> {
                val a = addon.ifBlank { "부가서비스" }
                "개통하실 때 가입하신 $a 유지 기간이 끝나 오늘부터 해지하실 수 있어 안내드립니다."
            }
            else -> "" // 본 계획 대상 아님
        }
        return "안녕하세요, ${shop}입니다. $name 고객님, $detail 편하실 때 매장으로 연락 주시면 바로 도와드리겠습니다. 감사합니다."
    }
}
