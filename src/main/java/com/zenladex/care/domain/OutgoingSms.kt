package com.zenladex.care.domain

import java.time.LocalDate

/**
 * A care message ready to go out: who it is for, what it is about, when, and its text.
 */
data class OutgoingSms(
    val customerId: Long,
    val customerName: String,
    val customerPhone: String,
    val type: ScheduleItem.Type,
    val refId: Long,
    val date: LocalDate,
    val text: String,
) {
    /**
     * Equal customer, type and refId always give equal keys, so date and text never change a
     * message's identity.
     */
    val key: String get() = key(customerId, type, refId)

    companion object {
        /** Key in the form "customerId:TYPE:refId". */
        fun key(customerId: Long, type: ScheduleItem.Type, refId: Long): String =
            "$customerId:${type.name}:$refId"
    }
}
