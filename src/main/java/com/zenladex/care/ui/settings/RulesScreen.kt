package com.zenladex.care.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val storeExampleText: @Composable () -> Unit = { Text("예: 행복모바일 OO점") }

private val phoneExampleText: @Composable () -> Unit = { Text("예: 02-123-4567") }

private val staffExampleText: @Composable () -> Unit = { Text("예: 김직원") }

private val saveLabel: @Composable RowScope.() -> Unit = { Text("저장", style = MaterialTheme.typography.labelLarge) }

private val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("취소", style = MaterialTheme.typography.labelLarge) }

/**
 * An explicit color replaces the button's content color, so this label keeps the theme's error
 * color even when the button is disabled.
 */
private val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("삭제", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge)
}

private val cancelDeleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("취소", style = MaterialTheme.typography.labelLarge)
}

private val deleteConfirmText: @Composable () -> Unit = { Text("정말 삭제할까요?") }

private val deleteServiceLabel: @Composable RowScope.() -> Unit = {
    Text("이 부가서비스 삭제", color = MaterialTheme.colorScheme.error)
}

private val saveServiceLabel: @Composable RowScope.() -> Unit = { Text("저장", style = MaterialTheme.typography.labelLarge) }

private val cancelServiceLabel: @Composable RowScope.() -> Unit = { Text("취소", style = MaterialTheme.typography.labelLarge) }
