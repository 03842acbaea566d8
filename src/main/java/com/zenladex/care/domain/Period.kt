package com.zenladex.care.domain

/**
 * A care period, carrying its own unit instead of isMonth flag.
 */
sealed interface Period {
    val value: Int

    data class Months(override val value: Int) : Period // 개월
    data class Days(override val value: Int) : Period // 일수

    /** Korean display label, e.g. "3일" / "M+1개월". */
    val label: String
        get() = when (this) {
            is Days -> "${value}일"
            is Months -> "M+${value}개월"
        }

    companion object {
        /**
         * These strings must match what Period.type returns so a stored type round-trips through
         * of(). Any other string becomes Days.
         */
        const val TYPE_DAYS = "DAYS"
        const val TYPE_MONTHS = "MONTHS"

        /** Build the right unit from a stored type string. Unknown -> Days. */
        fun of(type: String, value: Int): Period =
            if (type == TYPE_MONTHS) Months(value) else Days(value)
    }
}
