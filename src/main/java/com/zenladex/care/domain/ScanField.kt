package com.zenladex.care.domain

/** Fields a scan can produce candidates for. */
enum class ScanField {
    NAME, PHONE, BIRTH, CARRIER, ACTIVATION, SUPPORT, EXTRA_SUPPORT, SUBSIDY,
    PLAN, TARGET_PLAN, TARGET_SUBSIDY,
    NO_PLAN_CHANGE,
}
