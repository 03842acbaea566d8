/*
 * Marks times as quiet across midnight, from 21:00 inclusive until 08:00, which itself is not
 * quiet.
 */
package com.zenladex.care.domain

import java.time.LocalTime

/** Quiet hours run from 21:00 to 08:00. */
object QuietHours {
    val START: LocalTime = LocalTime.of(21, 0)
    val END: LocalTime = LocalTime.of(8, 0)

    fun isQuiet(time: LocalTime): Boolean = !time.isBefore(START) || time.isBefore(END)
}
