/*
 * Strips input to digits, accepts only 11-digit numbers starting 010, and hyphenates them in 3-4-4
 * groups.
 */
package com.zenladex.care.domain

object Phone {
    fun digits(input: String): String = input.filter { it.isDigit() }

    fun isValid(input: String): Boolean {
        val d = digits(input)
        return d.length == 11 && d.startsWith("010")
    }

    fun format(input: String): String {
        // Digits past the eleventh are dropped, so "0101234567890" formats as "010-1234-5678".
        val d = digits(input).take(11)
        return when {
            d.length <= 3 -> d
            d.length <= 7 -> "${d.substring(0, 3)}-${d.substring(3)}"
            else -> "${d.substring(0, 3)}-${d.substring(3, 7)}-${d.substring(7)}"
        }
    }
}
