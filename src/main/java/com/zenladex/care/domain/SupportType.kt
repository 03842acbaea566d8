/*
 * Defines two contract kinds, each paired with a Korean label string.
 */
package com.zenladex.care.domain

/** 약정 계열. */
enum class SupportType(val label: String) {
    SUBSIDY("공시지원금"),
    SELECTIVE("선택약정"),
}
