/*
 * Holds reusable composable lambdas as top-level values, each with a fixed receiver (none,
 * RowScope or LazyItemScope) that limits where it can be invoked.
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

// Placeholder of the customer search field
internal val searchPlaceholder: @Composable () -> Unit = {
    Text("\ud83d\udd0d \uc774\ub984 \ub610\ub294 \uc804\ud654\ubc88\ud638 \uac80\uc0c9")
}

internal val clearSearchButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uc9c0\uc6b0\uae30")
}

// Bottom spacing of the customer list
internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}
