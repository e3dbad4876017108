package org.melnoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melnoro.cipher.KeyInfo
import org.melnoro.cipher.RecipientInfo

// Pieces of the cipher panel: the signing-key and recipient toggles, their done icons,
// and the animated input section with its clear button and loading indicator.

// --- Signing ---

// The key is toggled regardless of the new checked state.
fun toggleSigningKey(onSigningKeySelected: (Long) -> Unit, key: KeyInfo, checked: Boolean) {
    onSigningKeySelected(key.keyId)
}

// Dimmed while no signing key is selected.
@Composable
fun SigningDoneIcon(
    state: CipherState,
    activeColor: Color,
    textColor: Color
) {
    Icon(
        Icons.Default.Check,
        contentDescription = "Done",
        modifier = Modifier.size(16.dp),
        tint = if (state.selectedSigningKeyId == null) textColor.copy(alpha = 0.3f) else activeColor
    )
}

// --- Recipients ---

// The recipient is toggled regardless of the new checked state.
fun toggleRecipient(onRecipientSelected: (Long) -> Unit, recipient: RecipientInfo, checked: Boolean) {
    onRecipientSelected(recipient.keyId)
}

// Dimmed while no recipient is selected.
@Composable
fun RecipientDoneIcon(
    state: CipherState,
    activeColor: Color,
    textColor: Color
) {
    Icon(
        Icons.Default.Check,
        contentDescription = "Done",
        modifier = Modifier.size(16.dp),
        tint = if (state.selectedRecipientIds.isEmpty()) textColor.copy(alpha = 0.3f) else activeColor
    )
}

// --- Input ---

@Composable
fun AnimatedVisibilityScope.CipherInputSection(
    backgroundColor: Color,
    state: CipherState,
    onClear: () -> Unit,
    isPassphraseMode: Boolean,
    textColor: Color
) {
    // Children share one Box so the clear button and indicator can align to its corners and
    // center.
    Box(modifier = Modifier
        .fillMaxWidth()
        .background(backgroundColor)) {
        Column(modifier = Modifier.padding(bottom = 3.dp)) {
            // Passphrase mode takes precedence over the active state, so its hint shows even while
            // inactive. With neither, the hint is empty.
            val hint = if (isPassphraseMode) "Enter passphrase..."
                else if (state.isActive) "Type message to encrypt..."
                else ""
            // The cursor callback is remembered with no keys, so the same lambda instance is
            // passed on every recomposition. The text is masked only in passphrase mode while
            // showPassword is off.
            CipherComposePanel(
                state.composeText,
                state.cursorPos,
                remember { { pos: Int -> CipherUiState.setCursorPos(pos) } },
                placeholder = hint,
                isPassword = isPassphraseMode && !state.showPassword,
                active = state.isActive,
                revealLastChar = state.revealLastChar
            )
        }
        // Clear X button at upper-right
        if (state.composeText.isNotEmpty() && state.isActive) {
            // Hidden when there is no text or the panel is inactive, so clearing is offered only
            // when it would change something.
            IconButton(
                onClick = onClear,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(28.dp)
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Clear",
                    modifier = Modifier.size(16.dp),
                    tint = textColor
                )
            }
        }
        // Box draws its children in order, so the indicator comes last and is drawn centered over
        // the compose panel and the clear button.
        if (state.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp),
                strokeWidth = 2.dp
            )
        }
    }
}
