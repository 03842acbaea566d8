package com.zenladex.care.ui.theme

/** 글자 크기 단계. scale은 기본 글자 크기에 곱하는 배율. */
enum class FontSize(val label: String, val scale: Float) {
    /**
     * scale also multiplies line height. For example, LARGE turns 17/24sp body text into
     * 19.55/27.6sp.
     */
    SMALL("작게", 0.90f),
    NORMAL("보통", 1.0f),
    LARGE("크게", 1.15f),
}
