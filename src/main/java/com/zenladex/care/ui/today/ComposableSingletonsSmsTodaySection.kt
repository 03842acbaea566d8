/*
 * Holds four shared button-content lambdas with fixed Korean labels for clear, send, cancel and
 * stop. Each is a composable running in a RowScope, which matches a Material 3 button's content
 * slot.
 */
package com.zenladex.care.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val clearButtonLabel: @Composable RowScope.() -> Unit = {
    Text("지우기")
}

internal val sendButtonLabel: @Composable RowScope.() -> Unit = {
    Text("보내기", style = MaterialTheme.typography.labelLarge)
}

/**
 * This is the only label that overrides the text color, setting it to gray.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("취소", color = Color.Gray, style = MaterialTheme.typography.labelLarge)
}

internal val stopButtonLabel: @Composable RowScope.() -> Unit = {
    Text("멈추기")
}
