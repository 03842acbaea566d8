package com.zenladex.care.forms

/**
 * forms.json의 key → 신청서에 쓸 글자. 빈 값은 FormPdf가 그리지 않는다.
 */
object FormValues {

    fun of(request: FormRequest): Map<String, String> = mapOf(
        "name" to request.customerName,
        "birth" to request.customerBirth,
        "phone" to request.customerPhone,
        "plan" to request.newPlanName,
        "addons" to request.addonsToTerminate.joinToString(", "),
        "store_name" to request.store.name,
        "store_phone" to request.store.phone,
        "staff" to request.store.staff,
        // 신청일: 연/월/일 칸에 따로
        "year" to request.today.year.toString(),
        "month" to request.today.monthValue.toString(),
        "day" to request.today.dayOfMonth.toString()
    )
}
