/*
 * Holds fixed composable lambdas that draw the button labels and the delete-dialog message for the
 * customer detail screen. Each lambda is created once as a field of this object, so callers pass
 * the same instance on every recomposition. The `RowScope` receiver lets a lambda be passed as a
 * button's row-shaped content slot. Colors and typography are read from `MaterialTheme` when the
 * lambda runs, so they follow whatever theme wraps the call site.
 */
package com.zenladex.care.ui.customers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas for `CustomerDetailScreen`.
 */
internal object ComposableSingletonsCustomerDetailScreen {

    internal val backToListButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "← 목록으로",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val callButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "📞 전화",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val messageButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "✉️ 문자",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val editButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "✏️ 수정",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * Tinted with the theme's error color to mark deletion as destructive, unlike the neutral
     * edit, call and message labels.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "🗑 삭제",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * There is no `RowScope` receiver here, so this fits a plain `() -> Unit` slot such as a
     * dialog body rather than a button; it uses `bodyLarge` instead of `labelLarge`.
     */
    internal val deleteDialogText: @Composable () -> Unit = {
        Text(
            "고객 정보와 모든 일정이 지워지고 되돌릴 수 없습니다.",
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /**
     * The confirm label repeats the error tint of `deleteButtonContent` so both delete actions
     * look alike.
     */
    internal val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "삭제",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * This label has no color argument, so it keeps the default content color, leaving only the
     * two delete labels tinted.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("취소", style = MaterialTheme.typography.labelLarge)
    }
}
