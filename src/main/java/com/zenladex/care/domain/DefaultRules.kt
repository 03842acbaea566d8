/*
 * Holds the built-in per-carrier rule tables: one PlanChangeRule for each carrier, and the add-on
 * entries that each carry their own keep period.
 */
package com.zenladex.care.domain

object DefaultRules {
    /** 사업자별 기본 규칙 */
    val planChange = listOf(
        PlanChangeRule(Carrier.SKT, Period.Days(186), Period.Months(3), Period.Days(186)),
        PlanChangeRule(Carrier.KT, Period.Days(186), Period.Days(124), Period.Days(186)),
        PlanChangeRule(Carrier.LGU, Period.Days(186), Period.Days(96), Period.Days(186)),
    )

    /**
     * Each carrier has its own 보험 entry. Months periods depend on the MonthMode passed to
     * DateCalculator.availableFrom, while Days periods ignore it.
     */
    val addons = listOf(
        AddonRule(carrier = Carrier.SKT, name = "보험", period = Period.Months(1)),
        AddonRule(carrier = Carrier.SKT, name = "마이스마트콜", period = Period.Days(31)),
        AddonRule(carrier = Carrier.KT, name = "보험", period = Period.Months(3)),
        AddonRule(carrier = Carrier.KT, name = "캐치콜", period = Period.Months(4)),
        AddonRule(carrier = Carrier.KT, name = "필수팩", period = Period.Months(3)),
        AddonRule(carrier = Carrier.LGU, name = "보험", period = Period.Days(96)),
        AddonRule(carrier = Carrier.LGU, name = "부가서비스", period = Period.Days(96)),
    )
}
