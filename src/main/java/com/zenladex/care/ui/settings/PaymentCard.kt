package com.zenladex.care.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Top-level lambdas give every recomposition the same instance; the RowScope receiver matches
 * Button content slots.
 */
private val retryLabel: @Composable RowScope.() -> Unit = { Text("다시 불러오기") }

private val requestCancelLabel: @Composable RowScope.() -> Unit = {
    Text("신청 취소 / 다시 신청", color = Color.Gray)
}

private val copyAccountNumberLabel: @Composable RowScope.() -> Unit = {
    Text("계좌번호 복사")
}
