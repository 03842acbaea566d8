/*
 * Defines fixed-text label lambdas typed as RowScope content, so each can be passed straight to a
 * composable slot that expects RowScope content.
 */
package com.zenladex.care.ui.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("닫기", style = MaterialTheme.typography.labelLarge) }

/**
 * Sets no text style, unlike the other two labels.
 */
internal val birthdateHintLabel: @Composable RowScope.() -> Unit = { Text("✏️ 고객 정보에 생년월일 넣기") }

internal val pdfExportLabel: @Composable RowScope.() -> Unit = {
    Text("📤 PDF로 보내기 (PC 인쇄용)", style = MaterialTheme.typography.labelLarge)
}
