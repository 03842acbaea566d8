package com.zenladex.care.domain

import kotlin.ranges.coerceAtLeast

/** 한 줄(단어들이 같은 높이에 놓인 것)과 그 외곽 상자. */
data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val centerX get() = (left + right) / 2
    val centerY get() = (top + bottom) / 2
    /**
     * Never below 1, so flat boxes still give a positive unit.
     */
    val height get() = (bottom - top).coerceAtLeast(1)
}
