/*
 * Bottom-bar tabs in display order, each with icon and label.
 */
package com.zenladex.care

enum class Tab(val icon: String, val label: String) {
    TODAY("🔔", "오늘"),
    CALENDAR("📅", "달력"),
    REGISTER("+", "등록"),
    CUSTOMERS("👥", "고객"),
    SETTINGS("⚙️", "설정"),
}
