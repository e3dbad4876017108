/*
 * Draws the cipher keyboard's bottom bar as one Compose function. It reads the shared
 * CipherUiState.state value while composing and passes user actions either to callbacks from the
 * caller or straight to CipherUiState methods. A 40dp action row is always shown. Below it, rows
 * appear only while the panel is active: a passphrase prompt while an action is pending, an info
 * line that dismisses itself, an error line, and then exactly one of the signer picker, the
 * recipient picker or a recipient summary. Icon helpers, toggle forwarders, done icons and an
 * input section with a clear button and spinner complete the file.
 */
package org.melnoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import org.melnoro.cipher.KeyInfo
import org.melnoro.cipher.RecipientInfo

/**
 * Bottom panel for the cipher IME.
 *
 * Two states:
 * - **Collapsed** (isActive=false): 40dp strip with arrow-up toggle + Settings + Help.
 * - **Expanded** (isActive=true): 40dp action row with cipher buttons + conditional
 *   rows for passphrase entry and error display.
 */
@Composable
fun CipherPanel(
    onEncrypt: () -> Unit,
    onDecrypt: () -> Unit,
    onSend: () -> Unit,
    onSign: () -> Unit,
    onSignLongPress: () -> Unit = {},
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onClear: () -> Unit,
    onSettingsClick: () -> Unit,
    onHelpClick: () -> Unit,
    onRecipientsClick: () -> Unit,
    signingKeyName: String?,
    allRecipients: List<RecipientInfo> = emptyList(),
    onToggleRecipient: (Long) -> Unit = {},
    allKeys: List<KeyInfo> = emptyList(),
    onSelectSigner: (Long) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Read once per composition and used by most rows. The expiry and dev-mode controls read
    // CipherUiState.state again, either when clicked or inside their own block.
    val s = CipherUiState.state
    val dark = isSystemInDarkTheme()
    // Theme-dependent grays: a dark background with light text in dark mode, the reverse
    // otherwise. Every row below uses these same two colors, so the panel looks like one surface.
    val bg = Color(if (dark) 0xFF4A4A4A else 0xFFD6D6D6)
    val fg = Color(if (dark) 0xFFE0E0E0 else 0xFF1A1A1A)
    // Secondary and disabled tint: the foreground at 45% opacity, used for idle icons, hints and
    // the recipient count.
    val dim = fg.copy(alpha = 0.45f)

    // A non-null pendingAction shows the passphrase row and disables the Sign control.
    val hasPendingAction = s.pendingAction != null
    // Gate for the Encrypt, Decrypt, Sign, Copy and Paste buttons. For example, isActive=true with
    // isLoading=true gives false, so those buttons stay disabled until loading ends.
    val isReady = !s.isLoading && s.isActive

    // Children stack in the order written. The main row is always first, and the conditional rows
    // follow in a fixed order: passphrase, info, error, then the picker or summary chain.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 3.dp),
    ) {
        // Main row: always 40dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggle button (always visible)
            IconButton(
                onClick = { CipherUiState.toggle() },
                modifier = Modifier.size(32.dp),
            ) {
                // The arrow shows the direction of the next toggle: down while expanded, so it
                // collapses the panel, and up while collapsed.
                Icon(
                    imageVector = if (s.isActive) Icons.Default.KeyboardArrowDown
                        else Icons.Default.KeyboardArrowUp,
                    contentDescription = "Toggle",
                    modifier = Modifier.size(24.dp),
                    tint = fg,
                )
            }

            // Expanded branch. The inner row takes the width left after the 32dp toggle, and
            // SpaceEvenly spreads the buttons, the count and the icons evenly across it.
            if (s.isActive) {
                // Expanded: distribute cipher buttons
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // Encrypt
                    IconButton(
                        onClick = onEncrypt,
                        modifier = Modifier.size(36.dp),
                        enabled = isReady && s.composeText.isNotEmpty(),
                    ) {
                        // An explicit tint replaces the disabled coloring that IconButton would
                        // otherwise give. The tint therefore repeats the enabled test, so the icon
                        // dims exactly when the button is disabled.
                        Icon(Icons.Default.Lock, "Encrypt", modifier = Modifier.size(22.dp),
                            tint = if (isReady && s.composeText.isNotEmpty()) fg else dim)
                    }

                    // Decrypt
                    IconButton(
                        onClick = onDecrypt,
                        modifier = Modifier.size(36.dp),
                        enabled = isReady && s.composeText.isNotEmpty(),
                    ) {
                        // Decrypt uses the same enabled test as Encrypt: the panel must be ready
                        // and the compose text must be non-empty.
                        Icon(Icons.Default.LockOpen, "Decrypt", modifier = Modifier.size(22.dp),
                            tint = if (isReady && s.composeText.isNotEmpty()) fg else dim)
                    }

                    // Sign (long-press calls onSignLongPress)
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(50))
                            .combinedClickable(
                                enabled = isReady && s.composeText.isNotEmpty() && !hasPendingAction,
                                onClick = onSign,
                                onLongClick = onSignLongPress,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Sign uses a Box with combinedClickable because it needs a long-press
                        // handler. RoundedCornerShape(50) means 50 percent corners, which clips
                        // the 36dp box to a circle. When enabled is false, both tap and long-press
                        // are off. While an action is pending, the tint is the foreground at a
                        // flat 15% opacity, because copy replaces the alpha rather than
                        // multiplying 0.45.
                        Icon(Icons.Default.Create, "Sign", modifier = Modifier.size(22.dp),
                            tint = if (hasPendingAction) dim.copy(alpha = 0.15f)
                                else if (isReady && s.composeText.isNotEmpty()) fg else dim)
                    }

                    // Copy
                    IconButton(
                        onClick = onCopy,
                        modifier = Modifier.size(36.dp),
                        enabled = isReady && (s.composeText.isNotEmpty() ||
                            s.decryptedText.isNotEmpty()),
                    ) {
                        // Copy needs only one source: it stays enabled when either the compose
                        // text or the decrypted text is non-empty.
                        Icon(Icons.Default.ContentCopy, "Copy", modifier = Modifier.size(22.dp),
                            tint = if (isReady && (s.composeText.isNotEmpty() ||
                                s.decryptedText.isNotEmpty())) fg else dim)
                    }

                    // Paste
                    IconButton(
                        onClick = onPaste,
                        modifier = Modifier.size(36.dp),
                        enabled = isReady && !s.isLoading,
                    ) {
                        // Because isReady already requires isLoading to be false, this enabled
                        // test has the same value as isReady.
                        Icon(Icons.Default.ContentPaste, "Paste", modifier = Modifier.size(22.dp),
                            tint = if (isReady && !s.isLoading) fg else dim)
                    }

                    // Recipient count
                    Text(
                        text = "${s.selectedRecipientIds.size}",
                        color = dim,
                        fontSize = 13.sp,
                    )

                    // Recipients
                    IconButton(onClick = onRecipientsClick, modifier = Modifier.size(36.dp)) {
                        // Recipients, Settings and Help have no enabled flag, so they stay
                        // clickable while loading and with empty text, and they are always dimmed.
                        Icon(Icons.Default.People, "Recipients", modifier = Modifier.size(20.dp), tint = dim)
                    }

                    // Settings
                    IconButton(onClick = onSettingsClick, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Default.Settings, "Settings", modifier = Modifier.size(20.dp), tint = dim)
                    }

                    // Help
                    IconButton(onClick = onHelpClick, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.AutoMirrored.Filled.Help, "Help", modifier = Modifier.size(20.dp), tint = dim)
                    }
                }
            } else {
                // Collapsed: right-aligned settings + help
                Spacer(Modifier.weight(1f))
                // Collapsed branch. The weighted Spacer before these buttons pushes Settings and
                // Help to the right edge.
                IconButton(onClick = onSettingsClick, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Settings, "Settings", modifier = Modifier.size(20.dp), tint = dim)
                }
                IconButton(onClick = onHelpClick, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.AutoMirrored.Filled.Help, "Help", modifier = Modifier.size(20.dp), tint = dim)
                }
            }
        }

        // Passphrase row (only when a pending action is active)
        if (hasPendingAction && s.isActive) {
            // Auto-hide: reveal last char briefly on each keystroke
            LaunchedEffect(s.composeText) {
                // The effect is keyed on composeText, so each keystroke cancels the running effect
                // and starts a new one. The 2000 ms reveal window therefore always counts from the
                // latest change. When the password is shown or the text is empty, the block does
                // nothing.
                if (hasPendingAction && !s.showPassword && s.composeText.isNotEmpty()) {
                    CipherUiState.revealLastChar = true
                    delay(2000L)
                    CipherUiState.revealLastChar = false
                }
            }

            // Passphrase prompt row, 30dp tall, shown only while an action is pending and the
            // panel is expanded.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(bg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon shows the opposite of the current mode: VisibilityOff while the
                // passphrase is visible, Visibility while it is masked.
                IconButton(
                    onClick = { CipherUiState.toggleShowPassword() },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(
                        imageVector = if (s.showPassword) Icons.Default.VisibilityOff
                            else Icons.Default.Visibility,
                        contentDescription = "Toggle visibility",
                        modifier = Modifier.size(18.dp),
                        tint = dim,
                    )
                }
                Text(
                    text = "Enter passphrase",
                    modifier = Modifier.padding(start = 4.dp),
                    color = fg,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                // The weighted Spacer above pushes this cancel button to the right edge of the
                // row.
                IconButton(
                    onClick = { CipherUiState.cancelPassphrase() },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(Icons.Default.Close, "Cancel", modifier = Modifier.size(18.dp), tint = dim)
                }
            }
        }

        // Info message row (auto-dismisses after 4s)
        if (s.infoMessage != null && s.isActive) {
            // The effect is keyed on the message text, so a new message restarts the full timer.
            // If the panel collapses, this block leaves composition and the timer is cancelled.
            // The message then stays in state until it is shown again or dismissed.
            LaunchedEffect(s.infoMessage) {
                delay(4000L)
                // Runs only if 4000 ms pass without the key changing or the row leaving
                // composition.
                CipherUiState.clearInfo()
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .background(bg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One flag chooses both colors: warnings use red, other messages use green.
                val infoColor = if (s.infoIsWarning) Color(0xFFFF5252) else Color(0xFF4CAF50)
                // The glyph follows the same flag as the color, a warning sign or a check mark.
                Text(
                    text = if (s.infoIsWarning) "\u26A0" else "\u2714",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = infoColor,
                    fontSize = 14.sp,
                )
                // The enclosing check already rules out null, so the empty-string fallback only
                // satisfies the nullable type. Long messages are cut to one line.
                Text(
                    text = s.infoMessage ?: "",
                    modifier = Modifier.weight(1f),
                    color = infoColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
                IconButton(
                    onClick = { CipherUiState.clearInfo() },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(16.dp), tint = dim)
                }
            }
        }

        // Error message row

        if (s.errorMessage != null && s.isActive) {
            // Unlike the info row, this row has no timer. Within this panel, the error disappears
            // only through the dismiss button or when the panel collapses.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(bg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the text fill the space left of the dismiss button, and
                // maxLines keeps the row at its fixed 30dp height.
                Text(
                    text = s.errorMessage ?: "",
                    modifier = Modifier.padding(horizontal = 8.dp).weight(1f),
                    color = dim,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
                IconButton(
                    onClick = { CipherUiState.clearError() },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(18.dp), tint = dim)
                }
            }
        }

        // Signer picker
        if (s.showSignerPicker && s.isActive) {
            // First branch of an if / else-if / else chain. If both picker flags are set, the
            // signer picker wins. The summary appears only when neither picker is shown.
            Box(modifier = Modifier.fillMaxWidth()
                .background(bg), contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier.padding(bottom = 3.dp),
                ) {
                Text(
                    text = "Select Signing Key",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    color = fg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // With no keys, this hint is shown and the loop below draws nothing. The Sign
                // confirm button still depends only on selectedSigningKeyId.
                if (allKeys.isEmpty()) {
                    Text(
                        text = "No keys stored. Generate or import a PGP key in Settings > Keys.",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = dim,
                        fontSize = 12.sp,
                    )
                }
                for (k in allKeys) {
                    // A key's switch is on only when its id equals the selected id. With unique
                    // ids, at most one switch is on.
                    val checked = s.selectedSigningKeyId == k.keyId
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Shows the part of userId before the first "<". For example, "Name
                            // <mail>" splits into "Name " and "mail>", which trims to "Name".
                            // split always returns at least one element, so the elvis fallback
                            // does not trigger. A userId starting with "<" shows an empty name.
                            Text(
                                text = k.userId.split("<").firstOrNull()?.trim() ?: k.userId,
                                color = fg,
                                fontSize = 13.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // Formats the 64-bit id as 16 zero-padded uppercase hex digits. For
                            // example, 255 becomes 0x00000000000000FF. Java's %X prints a negative
                            // Long as its unsigned value, so every id fits in 16 digits.
                            Text(
                                text = "0x%016X".format(k.keyId),
                                color = dim,
                                fontSize = 10.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // The new checked value is ignored: every change forwards only the key id.
                        // remember, keyed on the key and the callback, keeps the same lambda
                        // across recompositions.
                        Switch(
                            checked = checked,
                            onCheckedChange = remember(k, onSelectSigner) { { onSelectSigner(k.keyId) } },
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
                // Expiry days row — above Cancel/Sign buttons
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Stepper for the expiry length in days. It writes through
                    // CipherUiState.signExpiry and shows signExpiryDays.
                    Text(text = "Expiration:", color = dim, fontSize = 12.sp)
                    Spacer(Modifier.width(4.dp))
                    // Decrement (not below zero)
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(fg.copy(alpha = 0.08f))
                            .clickable {
                                // Reads the current state when clicked, not the composed value s.
                                // coerceAtLeast(0) keeps the result at zero or above: 3 becomes 2,
                                // and 0 stays 0.
                                CipherUiState.signExpiry = (CipherUiState.state.signExpiryDays - 1).coerceAtLeast(0)
                            }
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Text(text = "-", color = dim, fontSize = 11.sp) }
                    Spacer(Modifier.width(4.dp))
                    // Shows the days value from the composed state s. It changes after the click
                    // handlers write through CipherUiState.signExpiry and the panel recomposes.
                    Text(
                        text = "${s.signExpiryDays}",
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = fg,
                        fontSize = 13.sp,
                    )
                    // The increment handler below adds one to the current value with no upper
                    // bound.
                    Spacer(Modifier.width(4.dp))
                    // Increment
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(fg.copy(alpha = 0.08f))
                            .clickable { CipherUiState.signExpiry = CipherUiState.state.signExpiryDays + 1 }
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Text(text = "+", color = dim, fontSize = 11.sp) }
                    Spacer(Modifier.width(6.dp))
                    Text(text = "days", color = dim, fontSize = 12.sp)
                    // Past key button (dev mode only)
                    if (CipherPrefs.devMode) {
                        // Extra chip shown only when CipherPrefs.devMode is on. It flips
                        // signExpiryPast, and its red tint at 20% opacity shows when that flag is
                        // set.
                        Spacer(Modifier.width(10.dp))
                        // Read straight from CipherUiState.state rather than s. The chip's
                        // background and text color both follow this one value.
                        val signExpiryPast = CipherUiState.state.signExpiryPast
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(
                                    if (signExpiryPast) Color(0xFFFF5252).copy(alpha = 0.2f)
                                    else fg.copy(alpha = 0.08f)
                                )
                                .clickable { CipherUiState.toggleSignExpiryPast() }
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                text = "past",
                                color = if (signExpiryPast) Color(0xFFFF5252) else dim,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                // Action row aligned to the right: Cancel, then the Sign confirm button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel only hides the picker and does not call the signing callback.
                    IconButton(onClick = { CipherUiState.hideSignerPicker() }, modifier = Modifier.height(28.dp)) {
                        Icon(Icons.Default.Close, "Cancel", modifier = Modifier.size(16.dp), tint = dim)
                    }
                    Spacer(Modifier.width(4.dp))
                    // The confirm lambda hides the picker and then calls onSign. It is remembered
                    // with onSign as its key, so it is rebuilt only when the caller passes a
                    // different callback. The button is disabled until a signing key is selected.
                    IconButton(
                        onClick = remember(onSign) { { CipherUiState.hideSignerPicker(); onSign() } },
                        modifier = Modifier.height(28.dp),
                        enabled = s.selectedSigningKeyId != null,
                    ) {
                        // Its tint follows the same selectedSigningKeyId test as the button's
                        // enabled flag.
                        signerPickerIcon(s, fg, dim)
                    }
                }
                } // end Column
            } // end Box
        }

        // Recipient picker (scrollable list)
        else if (s.showRecipientPicker && s.isActive) {
            // Second branch of the chain, reached only when the signer picker is not showing.
            Box(modifier = Modifier.fillMaxWidth().background(bg), contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier.padding(bottom = 3.dp),
                ) {
                // The title and the action row stay outside the scrolling column, so they remain
                // visible however many recipients are listed.
                Text(
                    text = "Select Recipients",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    color = fg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Scrollable recipient list, capped at 160dp
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    for (r in allRecipients) {
                        // A recipient's switch is on when its keyId is among selectedRecipientIds,
                        // so any number of recipients can be on at once.
                        val checked = r.keyId in s.selectedRecipientIds
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Falls back to userId when the name is empty. The second line
                                // below appears only when a name exists, so userId is never shown
                                // twice.
                                Text(
                                    text = r.name.ifEmpty { r.userId },
                                    color = fg,
                                    fontSize = 13.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                if (r.name.isNotEmpty()) {
                                    Text(
                                        text = r.userId,
                                        color = dim,
                                        fontSize = 10.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                            // As in the signer list, the boolean is ignored and only the keyId is
                            // forwarded. onToggleRecipient decides whether this adds or removes
                            // the recipient.
                            Switch(
                                checked = checked,
                                onCheckedChange = remember(r, onToggleRecipient) { { onToggleRecipient(r.keyId) } },
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }
                }
                // Footer with a pill showing the selected count, Cancel, and the Encrypt confirm
                // button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(fg.copy(alpha = 0.15f))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = "${s.selectedRecipientIds.size} selected",
                            color = dim,
                            fontSize = 11.sp,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Cancel hides the picker without starting encryption or sending.
                    IconButton(onClick = { CipherUiState.hideRecipientPicker() }, modifier = Modifier.height(28.dp)) {
                        Icon(Icons.Default.Close, "Cancel", modifier = Modifier.size(16.dp), tint = dim)
                    }
                    Spacer(Modifier.width(4.dp))
                    // Disabled while no recipient is selected. The lambda is remembered with both
                    // callbacks as keys.
                    IconButton(
                        onClick = remember(onSend, onEncrypt) {
                            {
                                // Read before confirming the picker
                                val wasSending = CipherUiState.shouldSendAfterPicker()
                                // This must run after shouldSendAfterPicker is read, as the
                                // comment above notes.
                                CipherUiState.confirmRecipientPicker()
                                // Setting loading means isReady becomes false on the next
                                // composition, which disables the cipher buttons while the chosen
                                // action runs.
                                CipherUiState.loading = true
                                // Sends when the earlier read said so. Otherwise it only encrypts.
                                if (wasSending) onSend() else onEncrypt()
                            }
                        },
                        modifier = Modifier.height(28.dp),
                        enabled = s.selectedRecipientIds.isNotEmpty(),
                    ) {
                        // Its tint follows the same selectedRecipientIds test as the button's
                        // enabled flag.
                        recipientPickerIcon(s, fg, dim)
                    }
                }
                } // end Column
            } // end Box
        }

        // Recipient summary otherwise
        else {
            // Last branch of the chain. The summary expands in when the panel becomes active and
            // shrinks out when it collapses, instead of appearing suddenly.
            AnimatedVisibility(
                visible = s.isActive,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                // Shows the count when at least one recipient is selected, and "No recipients"
                // otherwise.
                val summary = if (s.selectedRecipientIds.isNotEmpty())
                    "${s.selectedRecipientIds.size} recipients"
                else "No recipients"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(28.dp)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = summary,
                        modifier = Modifier.weight(1f),
                        color = dim,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Icon for the signer picker's confirm button: full color once a signing key is selected, dimmed
 * before that.
 */
@Composable
private fun signerPickerIcon(s: CipherState, fg: Color, dim: Color) {
    Icon(Icons.Default.Create, "Sign", modifier = Modifier.size(16.dp),
        tint = if (s.selectedSigningKeyId != null) fg else dim)
}

/**
 * Icon for the recipient picker's confirm button: full color once at least one recipient is
 * selected, dimmed before that.
 */
@Composable
private fun recipientPickerIcon(s: CipherState, fg: Color, dim: Color) {
    Icon(Icons.Default.Lock, "Encrypt", modifier = Modifier.size(16.dp),
        tint = if (s.selectedRecipientIds.isNotEmpty()) fg else dim)
}

// Pieces of the cipher panel: the signing-key and recipient toggles, their done icons,
// and the animated input section with its clear button and loading indicator.

// --- Signing ---

// The key is toggled regardless of the new checked state.
fun toggleSigningKey(onSigningKeySelected: (Long) -> Unit, key: KeyInfo, checked: Boolean) {
    // Only the id reaches the callback, so one callback handles both switching a key on and
    // switching it off.
    onSigningKeySelected(key.keyId)
}

// Dimmed while no signing key is selected.
@Composable
fun SigningDoneIcon(
    state: CipherState,
    activeColor: Color,
    textColor: Color
) {
    // Without a selected key, the check is drawn in the text color at a flat 30% opacity. With a
    // key, it uses the active color.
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
    // Like the signing forwarder, this passes only the recipient's keyId and ignores the checked
    // flag.
    onRecipientSelected(recipient.keyId)
}

// Dimmed while no recipient is selected.
@Composable
fun RecipientDoneIcon(
    state: CipherState,
    activeColor: Color,
    textColor: Color
) {
    // The check dims at 30% opacity while no recipient is selected and takes the active color once
    // any recipient is chosen.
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
    // This is an extension on AnimatedVisibilityScope, so it can only be called inside
    // AnimatedVisibility content. The Box lets the clear button and the spinner sit on top of the
    // compose panel.
    Box(modifier = Modifier
        .fillMaxWidth()
        .background(backgroundColor)) {
        Column(modifier = Modifier.padding(bottom = 3.dp)) {
            // Passphrase mode comes first. Otherwise the hint depends on isActive, and an inactive
            // panel gets an empty hint.
            val hint = if (isPassphraseMode) "Enter passphrase..."
                else if (state.isActive) "Type message to encrypt..."
                else ""
            // The cursor lambda refers only to the CipherUiState singleton, so remember without
            // keys creates it once. Input is masked only in passphrase mode while showPassword is
            // off, and revealLastChar is passed on for the brief last-character reveal.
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
            // Shown only when there is text and the panel is active. It is placed at the top-right
            // corner, over the compose panel.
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
        // Drawn last in the Box, so while loading the centered spinner sits above both the compose
        // panel and the clear button.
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
