/*
 * Holds three reusable composable lambdas for the customer list screen: a clear-button label, a
 * search-field placeholder, and a spacer at the top of a lazy list.
 */
package com.zenladex.care.ui.customers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Cached composable lambdas for `CustomersScreen`.
 */
internal object ComposableSingletonsCustomersScreen {

    /**
     * No style is given, so the label uses the default text style wherever it is placed.
     */
    internal val clearButtonContent: @Composable RowScope.() -> Unit = {
        Text("지우기")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("🔍 이름 또는 전화번호 검색")
    }

    /**
     * The `LazyItemScope` receiver marks this as a lazy-list item block; it adds 16dp of blank
     * height above the following entries.
     */
    internal val listTopSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
