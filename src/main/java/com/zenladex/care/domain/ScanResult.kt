package com.zenladex.care.domain

data class ScanResult(
    val candidates: Map<ScanField, List<String>>,
    /** Fields whose candidates conflict. */
    val ambiguous: Set<ScanField>,
)
