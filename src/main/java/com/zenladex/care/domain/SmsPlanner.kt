package com.zenladex.care.domain

import java.time.LocalDate

/**
 * 문자 후보를 만든다.
 *
 * 이미 보낸 문자는 [sentKeys]로 받아 후보에서 빼고, 지난 며칠 사이에
 * 놓친 문자는 [missed]로 다시 잡는다.
 */
object SmsPlanner {

    /** 한 날짜의 발송 후보 전체(메시지 키 포함). */
    fun candidates(
        targets: List<SmsTarget>,
        date: LocalDate,
        settings: SmsSettings,
        store: StoreInfo,
    ): List<OutgoingSms> =
        targets.filter { it.smsConsent }
            .flatMap { forCustomer(it, settings, store) }
            .filter { it.date == date }

    /** 오늘 보내야 할(아직 안 보낸) 문자 목록. 멱등. */
    fun today(
        targets: List<SmsTarget>,
        today: LocalDate,
        settings: SmsSettings,
        store: StoreInfo,
        sentKeys: Set<String>,
    ): List<OutgoingSms> =
        candidates(targets, today, settings, store)
            .filter { it.key !in sentKeys }

    /**
     * 지난 며칠 안에 보내야 했는데 못 보낸 문자 목록(따라잡기 대상).
     * 사용 시작일 이전·7일 넘긴 것은 제외한다. 오래된 것부터 보낸다.
     */
    fun missed(
        targets: List<SmsTarget>,
        today: LocalDate,
        settings: SmsSettings,
        store: StoreInfo,
        sentKeys: Set<String>,
    ): List<OutgoingSms> {
        // Without a start date, catch-up is off and nothing is resent.
        val start = settings.startDate ?: return emptyList()
        // Catch-up window: before today, not before the start date, and no earlier than seven days
        // back. Today the 10th gives the 3rd through the 9th.
        return targets.filter { it.smsConsent }
            .flatMap { forCustomer(it, settings, store) }
            .filter { it.date.isBefore(today) }
            .filter { !it.date.isBefore(start) }
            .filter { !it.date.isBefore(today.minusDays(7L)) }
            .filter { it.key !in sentKeys }
            .sortedBy { it.date }
    }

    /**
     * Builds every message for one customer on any date; callers filter by date.
     */
    private fun forCustomer(
        t: SmsTarget,
        s: SmsSettings,
        store: StoreInfo,
    ): List<OutgoingSms> {
        val list = mutableListOf<OutgoingSms>()

        if (s.thanksOn) {
            // Non-add-on types use itemId 0. Each add-on passes its own id to tell several add-ons
            // apart.
            list += make(t, s, store, ScheduleItem.Type.THANKS, 0L, t.activationDate)
        }
        // Once marked done, the plan change yields no message, so it also leaves catch-up.
        if (s.planChangeOn && !t.planChangeDone) {
            list += make(t, s, store, ScheduleItem.Type.PLAN_CHANGE, 0L, t.planChangeDate,
                targetPlan = t.targetPlan)
        }
        if (s.contractEndOn) {
            list += make(t, s, store, ScheduleItem.Type.CONTRACT_END, 0L,
                ScheduleBuilder.contractEnd(t.activationDate))
        }
        if (s.addonCancelOn) {
            t.addons.filter { !it.done }.forEach { a ->
                list += make(t, s, store, ScheduleItem.Type.ADDON_CANCEL, a.id, a.dueDate,
                    planName = a.name)
            }
        }
        return list
    }

    private fun make(
        t: SmsTarget,
        s: SmsSettings,
        store: StoreInfo,
        type: ScheduleItem.Type,
        itemId: Long,
        date: LocalDate,
        planName: String = "",
        targetPlan: String = "",
    ) = OutgoingSms(
        customerId = t.customerId,
        customerName = t.name,
        customerPhone = t.phone,
        type = type,
        refId = itemId,
        date = date,
        text = Templates.fill(s.template(type), t.name, store, targetPlan, planName),
    )

    /**
     * 테스트 모드 적용. ON이면 모든 발송을 테스트 번호로 돌리고, 메시지 본문에
     * 원래 수신자를 적어 어디 가는 문자인지 식별 가능하게 한다.
     * @return (실제 전송 번호, 보낼 본문)
     */
    fun applyTestMode(sms: OutgoingSms, settings: SmsSettings): Pair<String, String> {
        // Test mode swaps only the destination. The body names the real recipient so a test
        // message can be traced.
        return if (settings.testMode) {
            val dest = Phone.format(settings.testPhone)
            val body = "[테스트→${sms.customerName} ${sms.customerPhone}]\n${sms.text}"
            dest to body
        } else {
            sms.customerPhone to sms.text
        }
    }
}
