/*
 * Shows a fixed-height row of four icon buttons for encrypt, decrypt, send and copy, each calling
 * the callback the caller passed in. The composable keeps no state; it only uses the four boolean
 * flags to decide which buttons are enabled. Each icon repeats its button's enabling condition in
 * its tint, so a disabled button is drawn in faded onSurface instead of the primary color.
 */
package org.melnoro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every button needs isActive true and isLoading false, so a pending operation disables the whole
 * bar at once.
 */
@Composable
fun CipherActionBar(
    isActive: Boolean,
    hasComposeText: Boolean,
    hasDecryptedText: Boolean,
    isLoading: Boolean,
    onEncrypt: () -> Unit,
    onDecrypt: () -> Unit,
    onSend: () -> Unit,
    onCopy: () -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decrypt and send below use this same rule and need compose text, so they stay disabled
        // when only decrypted text exists.
        IconButton(onClick = onEncrypt, enabled = isActive && hasComposeText && !isLoading) {
            // The tint condition has to match the enabled expression above, or a disabled button
            // would still look active.
            Icon(
                Icons.Default.Lock, "Encrypt", Modifier.size(22.dp),
                tint = if (isActive && hasComposeText && !isLoading) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
            )
        }

        IconButton(onClick = onDecrypt, enabled = isActive && hasComposeText && !isLoading) {
            Icon(
                Icons.Default.LockOpen, "Decrypt", Modifier.size(22.dp),
                tint = if (isActive && hasComposeText && !isLoading) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
            )
        }

        IconButton(onClick = onSend, enabled = isActive && hasComposeText && !isLoading) {
            Icon(
                Icons.AutoMirrored.Filled.Send, "Send", Modifier.size(22.dp),
                tint = if (isActive && hasComposeText && !isLoading) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
            )
        }

        // Copy is the only button that also accepts decrypted text: hasComposeText false with
        // hasDecryptedText true still enables it, as long as the bar is active and not loading.
        IconButton(onClick = onCopy, enabled = isActive && (hasComposeText || hasDecryptedText) && !isLoading) {
            Icon(
                Icons.Default.ContentCopy, "Copy", Modifier.size(22.dp),
                tint = if (isActive && (hasComposeText || hasDecryptedText) && !isLoading) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
            )
        }

    }
}
