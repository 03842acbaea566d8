/*
 * Defines fixed lazy-list item contents: a setup notice about entering the store name and number
 * in settings, two empty-state messages and a blank spacer.
 */
package com.zenladex.care.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val storeInfoNotice: @Composable LazyItemScope.() -> Unit = {
    Notice("⚙️ 설정 → 매장 정보에서 매장명과 매장 번호를 먼저 입력해 주세요. 문자에 들어갑니다.", Color(0xFFFFF3E0))
}

internal val noContactsToday: @Composable LazyItemScope.() -> Unit = {
    Empty("오늘은 연락할 고객이 없습니다")
}

/**
 * This empty-state message refers to a seven-day look-ahead window.
 */
internal val noUpcomingContacts: @Composable LazyItemScope.() -> Unit = {
    Empty("앞으로 7일 동안 예정된 연락이 없습니다")
}

/**
 * The empty text draws nothing, but its line height and 8 dp padding still take up room.
 */
internal val listSpacer: @Composable LazyItemScope.() -> Unit = {
    Text("", Modifier.padding(8.dp))
}
