package org.melnoro.settings.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each lambda is created once when this object initializes, so every caller shares one instance
 * rather than allocating its own.
 */
object ComposableSingletonsHelpScreenKt {

    // Cached button contents used by HelpScreen: a small label for each state.
    internal val collapsedButtonContent: @Composable RowScope.() -> Unit = {
        Text("Collapsed", fontSize = 12.sp)
    }

    internal val expandedButtonContent: @Composable RowScope.() -> Unit = {
        Text("Expanded", fontSize = 12.sp)
    }
}
