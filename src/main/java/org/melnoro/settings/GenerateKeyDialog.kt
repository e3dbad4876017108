/*
 * Shows a dialog that collects a user id and passphrase and hands both to onGenerate; it generates
 * nothing itself.
 */
package org.melnoro.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Asks the user id and passphrase of a new key. Kept out of KeyListScreen.kt, whose composable
 * singletons are the hand-written ComposableSingletons.KeyListScreenKt.
 */
@Composable
internal fun GenerateKeyDialog(onDismiss: () -> Unit, onGenerate: (String, String) -> Unit) {
    // Both fields start empty each time the dialog enters composition, and they keep their text
    // across recompositions.
    var userId by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    // Generate stays disabled until the user id has a non-blank character and the passphrase is
    // non-empty; a passphrase made only of spaces is accepted.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Generate key") },
        text = {
            Column {
                OutlinedTextField(userId, { userId = it }, label = { Text("User ID") })
                // Masked with bullets as it is typed.
                OutlinedTextField(passphrase, { passphrase = it }, label = { Text("Passphrase") },
                    visualTransformation = PasswordVisualTransformation())
            }
        },
        confirmButton = {
            TextButton({ onGenerate(userId, passphrase) }, enabled = userId.isNotBlank() && passphrase.isNotEmpty()) { Text("Generate") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}
