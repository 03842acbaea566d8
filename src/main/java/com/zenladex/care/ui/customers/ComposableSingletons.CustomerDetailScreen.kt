/*
 * Holds composable lambdas as top-level internal values, each drawing a single Text in the theme's
 * labelLarge or bodyLarge style. Each lambda is created once when these values initialise, so the
 * same instance can be passed to content slots on every recomposition. All but deleteConfirmText
 * take a RowScope receiver.
 */
package com.zenladex.care.ui.customers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backToListButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u2190 \ubaa9\ub85d\uc73c\ub85c", style = MaterialTheme.typography.labelLarge)
}

internal val callButtonContent: @Composable RowScope.() -> Unit = {
    Text("\ud83d\udcde \uc804\ud654", style = MaterialTheme.typography.labelLarge)
}

internal val messageButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u2709\ufe0f \ubb38\uc790", style = MaterialTheme.typography.labelLarge)
}

internal val editButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u270f\ufe0f \uc218\uc815", style = MaterialTheme.typography.labelLarge)
}

/**
 * Reads the error colour from the current MaterialTheme at composition time, so the text follows
 * whatever colour scheme wraps the caller.
 */
internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "\ud83d\uddd1 \uc0ad\uc81c",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.labelLarge
    )
}

// Body text of the delete confirmation dialog
internal val deleteConfirmText: @Composable () -> Unit = {
    Text(
        "\uace0\uac1d \uc815\ubcf4\uc640 \ubaa8\ub4e0 \uc77c\uc815\uc774 \uc9c0\uc6cc\uc9c0\uace0 \ub418\ub3cc\ub9b4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * Shares the error colour and labelLarge style with deleteButtonContent; changing only one makes
 * the two look different.
 */
internal val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "\uc0ad\uc81c",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.labelLarge
    )
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("\ucde8\uc18c", style = MaterialTheme.typography.labelLarge)
}
