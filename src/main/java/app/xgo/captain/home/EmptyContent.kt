package app.xgo.captain.home

import androidx.compose.runtime.Composable

/** Composable that draws nothing. */
internal val emptyContent: @Composable () -> Unit = {}
