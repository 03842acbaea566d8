/*
 * Supplies a shared spacer for lazy lists.
 */
package com.zenladex.care.ui.history

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Typed as LazyItemScope content so it can serve directly as an item body, adding 16 dp of height.
 */
internal val listSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
