/*
 * Stores fixed Compose content as lambda values: icons with accessibility descriptions, an
 * empty-list message, dialog titles, a field label and dialog button labels. Each lambda is built
 * once, and any theme colour inside it is read when it is composed.
 */
package org.melnoro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the static Compose lambdas used by the key list screen.
 */
object ComposableSingletons {
    /**
     * Properties of an object are initialized once on first access, so callers get the same lambda
     * instance every time.
     */
    object KeyListScreenKt {
        internal val importKeyIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "Import key") }
        internal val generateKeyIcon: @Composable () -> Unit = { Icon(Icons.Default.AutoAwesome, "Generate key") }
        /**
         * The LazyItemScope receiver means this can only be invoked inside a lazy list item block.
         */
        internal val noKeysText: @Composable LazyItemScope.() -> Unit = { Text("No keys stored. Generate or import a PGP key.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        /**
         * The error colour tint marks deletion as destructive.
         */
        internal val deleteKeyIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Delete", tint = MaterialTheme.colorScheme.error) }
        internal val exportTitle: @Composable () -> Unit = { Text("Export Secret Key") }
        internal val passphraseLabel: @Composable () -> Unit = { Text("Passphrase") }
        /**
         * The RowScope receiver matches the Material 3 button content slot, so these can be passed
         * straight in as button content.
         */
        internal val copyButtonContent: @Composable RowScope.() -> Unit = { Text("Copy") }
        internal val exportCancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }
        internal val deleteTitle: @Composable () -> Unit = { Text("Confirm Delete") }
        internal val deleteButtonContent: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
        internal val deleteCancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }
    }
}
