package com.zenladex.care.domain

/**
 * OCR 이 인식한 단어 한 개.
 */
data class OcrWord(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    /** 이 단어 뒤에서 줄이 바뀐다. */
    val lineBreak: Boolean,
)
