/*
 * Lists every public key ring and marks those that also hold a secret key. It lets the user
 * generate keys, import from the clipboard, delete keys and export secret keys through the
 * PgpEngine it is given. Each operation goes through change, which sets a status line and bumps
 * the counter the remembered lists are keyed on, so the lists are read again from disk afterwards.
 * Three state fields drive the dialogs: generating, deleting and exporting. A true or non-null
 * value shows the matching dialog, and resetting it closes the dialog.
 */
package org.melnoro.settings

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melnoro.cipher.PgpEngine
import org.melnoro.cipher.RecipientInfo
import org.melnoro.settings.ComposableSingletons.KeyListScreenKt as L

/**
 * The stored keys. Generate and Import add keys, the bin deletes one after Confirm Delete, and
 * tapping an own key opens Export Secret Key.
 */
@Composable
fun KeyListScreen(engine: PgpEngine) {
    // The non-null assertion throws if no clipboard service exists.
    val clipboard = LocalContext.current.getSystemService(ClipboardManager::class.java)!!
    val scope = rememberCoroutineScope()
    // The lists are read again after each key operation.
    var reads by remember { mutableIntStateOf(0) }
    // Shows the public rings; add stores the public half of every own key too, so secret keys also
    // appear in this list.
    val keys = remember(reads) { engine.recipients() }
    // These ids decide which rows are tappable and marked secret.
    val secretIds = remember(reads) { engine.secretKeys().map { it.keyId }.toSet() }
    var message by remember { mutableStateOf<String?>(null) }
    var generating by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<RecipientInfo?>(null) }
    var exporting by remember { mutableStateOf<RecipientInfo?>(null) }
    // Runs a key operation; a failure shows as the message.
    fun change(done: String, work: () -> Unit) {
        // work runs on the calling thread, which for the buttons is the main thread.
        try { work(); message = done } catch (e: Exception) { message = e.message ?: e.toString() }
        // Bumped after failures too, so the lists always match the files.
        reads++
    }

    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Keys", Modifier.weight(1f), fontSize = 22.sp)
            IconButton({ generating = true }, content = L.generateKeyIcon)
            // Imports the first clipboard item's plain text; an empty clipboard passes "", and the
            // engine's failure becomes the message.
            IconButton({ change("Key imported") { engine.import(clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()) } },
                content = L.importKeyIcon)
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        LazyColumn {
            if (keys.isEmpty()) item(content = L.noKeysText)
            // Only rows whose id is in secretIds respond to taps, opening the export dialog; every
            // row can be deleted.
            items(keys) { k ->
                Row(Modifier.fillMaxWidth().clickable(k.keyId in secretIds) { exporting = k }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(k.userId)
                        // The key id is shown as 16 hex digits, with "secret" appended for own
                        // keys.
                        Text("0x%016X".format(k.keyId) + if (k.keyId in secretIds) "  secret" else "", fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton({ deleting = k }, content = L.deleteKeyIcon)
                }
            }
        }
    }

    // The dialog closes first, and a placeholder message shows while the key is built.
    if (generating) GenerateKeyDialog({ generating = false }) { userId, passphrase ->
        generating = false
        message = "Generating…"
        scope.launch {
            // Generation runs on Default, with any failure captured by runCatching; change then
            // rethrows it on the main thread, so the message and the reread happen there.
            val generated = withContext(Dispatchers.Default) { runCatching { engine.generate(userId, passphrase) } }
            change("Key generated") { generated.getOrThrow() }
        }
    }

    // Confirm closes the dialog, then deletes the public and secret rings with this id.
    deleting?.let { k ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = L.deleteTitle,
            text = { Text(k.userId) },
            confirmButton = { TextButton({ deleting = null; change("Key deleted") { engine.delete(k.keyId) } }, content = L.deleteButtonContent) },
            dismissButton = { TextButton({ deleting = null }, content = L.deleteCancelButtonContent) },
        )
    }

    // The passphrase and error are remembered inside this block, so they start empty each time the
    // dialog opens.
    exporting?.let { k ->
        var passphrase by remember { mutableStateOf("") }
        // Set from a failed export and shown under the field.
        var error by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { exporting = null },
            title = L.exportTitle,
            text = {
                Column {
                    Text(k.userId)
                    OutlinedTextField(passphrase, { passphrase = it }, label = L.passphraseLabel,
                        visualTransformation = PasswordVisualTransformation(), isError = error != null)
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            // A wrong passphrase keeps the dialog open with its error.
            confirmButton = {
                TextButton({
                    // The export runs on the main thread; only success copies the armor, closes
                    // the dialog and sets the message.
                    try {
                        clipboard.setPrimaryClip(ClipData.newPlainText("MelnoRo secret key", engine.exportSecret(k.keyId, passphrase)))
                        exporting = null
                        message = "Secret key copied"
                    } catch (e: Exception) {
                        error = e.message
                    }
                }, content = L.copyButtonContent)
            },
            dismissButton = { TextButton({ exporting = null }, content = L.exportCancelButtonContent) },
        )
    }
}
