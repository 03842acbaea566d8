/*
 * Holds fixed text labels for setup-card buttons and a restore confirmation dialog, each a
 * composable lambda built once with the object and reused. Row-scoped labels suit button content
 * slots; the title has no receiver, so it fits a slot that is not a row.
 */
package com.zenladex.care.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenladex.care.ui.theme.Red as red

internal object ComposableSingletons_SetupCardsKt {
    val openAppInfoButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
                Text(text = "⚙️ 앱 정보 열기")
            }
    val openAppInfoTextButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
                Text(text = "앱 정보 열기")
            }
    val restoreFromBackupButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
                Text(text = "📂 백업 파일로 복원")
            }
    val restoreConfirmTitle: @Composable () -> Unit =
        @Composable {
                Text(text = "이 백업으로 복원할까요?")
            }
    val restoreConfirmLabel: @Composable RowScope.() -> Unit =
        @Composable {
                // Theme Red, imported as red, sets the confirm label apart from the gray cancel
                // label.
                Text(text = "복원하기", color = red)
            }
    val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
                Text(text = "취소", color = Color.Gray)
            }
}
