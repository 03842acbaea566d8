package com.zenladex.care.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * A lambda class to be used as the content of a Composable function.
 */
object ComposableSingletonsCalendarScreen {
    /**
     * The instance of the lambda.
     */
    val previousMonthLabel: @Composable (RowScope.() -> Unit) =
        {
            androidx.compose.material3.Text(
                text = "◀",
                fontSize = 28.sp
            )
        }

    /**
     * The instance of the lambda.
     */
    val nextMonthLabel: @Composable (RowScope.() -> Unit) =
        {
            androidx.compose.material3.Text(
                text = "▶",
                fontSize = 28.sp
            )
        }

    /**
     * The instance of the lambda.
     */
    val todayLabel: @Composable (RowScope.() -> Unit) =
        {
            androidx.compose.material3.Text(
                text = "오늘로",
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge
            )
        }
}

/**
 * A lambda class to be used as the content of a Composable function.
 */
object ComposableSingletonsTaskCard {
    /**
     * The instance of the lambda.
     */
    val callLabel: @Composable (RowScope.() -> Unit) =
        {
            androidx.compose.material3.Text(
                text = "📞 전화",
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge
            )
        }

    /**
     * The instance of the lambda.
     */
    val messageLabel: @Composable (RowScope.() -> Unit) =
        {
            androidx.compose.material3.Text(
                text = "\u2709\ufe0f 문자",
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge
            )
        }

    /**
     * The instance of the lambda.
     */
    val doneLabel: @Composable (RowScope.() -> Unit) =
        {
            androidx.compose.material3.Text(
                text = "✔ 완료",
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                color = androidx.compose.ui.graphics.Color.White
            )
        }

    /**
     * The instance of the lambda.
     */
    val undoLabel: @Composable (RowScope.() -> Unit) =
        {
            androidx.compose.material3.Text(
                text = "↩ 되돌리기",
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge
            )
        }
}
