/*
 * Shows a scrollable help page with a title, two buttons and one block of text, and a single
 * remembered flag picks which of two fixed texts is shown. Each button sets the flag to its own
 * state. The button for the state on screen is drawn filled and the other outlined, so the pair
 * works as a two-way switch.
 */
package org.melnoro.settings.help

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The newlines are kept by Text, so each "\n\n" shows as a paragraph break.
 */
private const val COLLAPSED_HELP = "Collapsed, MelnoRo is an ordinary keyboard: keys type into the app's field.\n\n" +
    "The arrow expands the cipher panel. Settings opens the preferences and keys; Help opens this page.\n\n" +
    "Long-press a key for its second character, shift for caps lock, ?123 for the number pad, space for the next layout."

private const val EXPANDED_HELP = "Expanded, keys type into the compose area inside the keyboard, so the app never sees the plaintext. " +
    "Tap in the area to move the cursor; the X clears it.\n\n" +
    "Lock encrypts for the recipients chosen with People; Enter sends: it encrypts and puts the message into the app's field " +
    "(long-press Enter for a newline). " +
    "Open lock decrypts a message, the pen signs (long-press to pick the key and expiry). " +
    "When a passphrase is asked, type it and press Enter, or X to cancel.\n\n" +
    "Copy and Paste use the clipboard; results and errors show in the rows below the buttons."

/** Help for the panel's two states, switched by the Collapsed and Expanded buttons. */
@Composable
fun HelpScreen() {
    // Only remembered, so the page opens on the collapsed text each time it enters composition and
    // does not keep the choice across configuration changes.
    var expanded by remember { mutableStateOf(false) }
    // Padding comes before verticalScroll, so the 16 dp margin stays put while the content inside
    // it scrolls.
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Help", fontSize = 22.sp)
        Row {
            if (expanded) OutlinedButton({ expanded = false }, content = ComposableSingletonsHelpScreenKt.collapsedButtonContent)
            else Button({ expanded = false }, content = ComposableSingletonsHelpScreenKt.collapsedButtonContent)
            if (expanded) Button({ expanded = true }, Modifier.padding(start = 8.dp), content = ComposableSingletonsHelpScreenKt.expandedButtonContent)
            else OutlinedButton({ expanded = true }, Modifier.padding(start = 8.dp), content = ComposableSingletonsHelpScreenKt.expandedButtonContent)
        }
        Text(if (expanded) EXPANDED_HELP else COLLAPSED_HELP, Modifier.padding(top = 12.dp))
    }
}
