/*
 * Holds fixed composable lambdas that settings layouts can pass as content slots: five
 * column-scoped ones each render a single setup card, and two row-scoped ones render text labels
 * in the theme's labelLarge style. Each lambda is created once when the object is initialized and
 * is reused on every recomposition, so callers always get the same instance.
 */
package com.zenladex.care.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons_SettingsScreenKt {
    val notificationCardSection: @Composable ColumnScope.() -> Unit =
        @Composable {
                NotificationCard()
            }
    val smsPermissionCardSection: @Composable ColumnScope.() -> Unit =
        @Composable {
                SmsPermissionCard()
            }
    /**
     * Renders the same card as notificationCardSection; it is a separate value so each placement
     * gets its own lambda.
     */
    val notificationCardAfterSms: @Composable ColumnScope.() -> Unit =
        @Composable {
                NotificationCard()
            }
    val exactAlarmCardSection: @Composable ColumnScope.() -> Unit =
        @Composable {
                ExactAlarmCard()
            }
    val batteryCardSection: @Composable ColumnScope.() -> Unit =
        @Composable {
                BatteryCard()
            }
    val backToSettingsLabel: @Composable RowScope.() -> Unit =
        @Composable {
                Text(
                    text = "← 설정",
                    style = MaterialTheme.typography.labelLarge
                )
            }
    val privacyPolicyLabel: @Composable RowScope.() -> Unit =
        @Composable {
                Text(
                    text = "📄 개인정보처리방침 보기",
                    style = MaterialTheme.typography.labelLarge
                )
            }
}
