/*
 * Runs the keyboard as an Android input method whose single Compose view stacks the cipher panel,
 * the compose area and the key grid. Key presses go to the host app's field, or into
 * CipherUiState's compose text while CipherUiState reports the panel active. The cipher buttons
 * read that shared state and may park a PendingAction while a passphrase is asked. They then hand
 * the text to PgpEngine on a background dispatcher and write the result back into CipherUiState or
 * commit it to the host field. onCreate must run before the view is built, because the engine and
 * CipherPrefs are set up there.
 */
package org.melnoro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melnoro.cipher.Opened
import org.melnoro.cipher.PgpEngine
import org.melnoro.settings.SettingsActivity
import org.melnoro.ui.CipherInputSection
import org.melnoro.ui.CipherPanel
import org.melnoro.ui.CipherPrefs
import org.melnoro.ui.CipherTextPanel
import org.melnoro.ui.CipherUiState
import org.melnoro.ui.KbLayout
import org.melnoro.ui.KeyboardView
import org.melnoro.ui.PendingAction

/**
 * The input method: the cipher panel above the keyboard, in one Compose view. It is its own
 * LifecycleOwner and SavedStateRegistryOwner, which Compose needs outside an activity.
 */
class CipherIme : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {
    /**
     * Only onCreate and onDestroy drive this registry: it jumps straight to RESUMED at creation
     * and stays there until the service is destroyed.
     */
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry get() = saved.savedStateRegistry

    /**
     * Main-thread scope for the crypto jobs, cancelled in onDestroy so no result is delivered
     * after teardown.
     */
    private val scope = MainScope()
    /**
     * Assigned in onCreate; the input view reads it whenever a picker flag changes, so nothing may
     * use it earlier.
     */
    private lateinit var engine: PgpEngine
    /**
     * Compose state, so a change from the subtype callback or the layout-cycling key recomposes
     * the keyboard.
     */
    private var layout by mutableStateOf(KbLayout.ENGLISH)
    /**
     * Passed to KeyboardView; recomputed on every onStartInput.
     */
    private var numberField by mutableStateOf(false)

    override fun onCreate() {
        super.onCreate()
        // The restore comes before the lifecycle event, because the saved-state registry refuses a
        // restore once its owner has started; null means there is no earlier state to carry over.
        saved.performRestore(null)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        CipherPrefs.init(this)
        // The keyrings live in the app's private files directory, the same one SettingsActivity
        // opens, so keys managed there are seen here.
        engine = PgpEngine(filesDir)
    }

    override fun onDestroy() {
        // Cancelling first stops finished jobs from touching CipherUiState or the input connection
        // after the service is gone.
        scope.cancel()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /**
     * The view-tree owners are set before setContent so that Compose finds them when it first
     * composes.
     */
    override fun onCreateInputView(): View = ComposeView(this).apply {
        setViewTreeLifecycleOwner(this@CipherIme)
        setViewTreeSavedStateRegistryOwner(this@CipherIme)
        setContent { InputView() }
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Only the class bits of inputType count: number and phone classes select the number pad,
        // and any text class clears it.
        val cls = attribute.inputType and InputType.TYPE_MASK_CLASS
        numberField = cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE
        // Reapplies the current subtype at every field, so the layout matches the system choice
        // even when no subtype change was reported; if the service or subtype is missing, the
        // layout stays as it was.
        getSystemService(InputMethodManager::class.java)?.currentInputMethodSubtype?.let { onCurrentInputMethodSubtypeChanged(it) }
    }

    override fun onCurrentInputMethodSubtypeChanged(subtype: InputMethodSubtype) {
        // Matches on the subtype's name resource; any subtype other than the Russian and Dvorak
        // ones falls back to English.
        layout = when (subtype.nameResId) {
            R.string.subtype_russian -> KbLayout.RUSSIAN
            R.string.subtype_dvorak -> KbLayout.DVORAK
            else -> KbLayout.ENGLISH
        }
    }

    /**
     * The callbacks passed below read CipherUiState.state afresh when they run, not the s captured
     * at composition.
     */
    @Composable
    private fun InputView() {
        val s = CipherUiState.state
        val dark = isSystemInDarkTheme()
        val bg = Color(if (dark) 0xFF4A4A4A else 0xFFD6D6D6)
        val fg = Color(if (dark) 0xFFE0E0E0 else 0xFF1A1A1A)
        // Read again each time a picker opens, so keys added in the settings show up.
        val keys = remember(s.showSignerPicker) { engine.secretKeys() }
        // Keyed on the flag, so the read also happens when the picker closes.
        val recipients = remember(s.showRecipientPicker) { engine.recipients() }
        Column {
            // signingKeyName is null when no key is selected or the selected id is no longer among
            // the stored secret keys.
            CipherPanel(
                onEncrypt = { encrypt(false) },
                onDecrypt = { decrypt() },
                onSend = { encrypt(true) },
                onSign = { sign() },
                onSignLongPress = CipherUiState::showSignerPicker,
                onCopy = ::copy,
                onPaste = ::paste,
                onClear = ::clear,
                onSettingsClick = { openSettings(false) },
                onHelpClick = { openSettings(true) },
                onRecipientsClick = { CipherUiState.showRecipientPicker(false) },
                signingKeyName = keys.firstOrNull { it.keyId == s.selectedSigningKeyId }?.userId,
                allRecipients = recipients,
                onToggleRecipient = CipherUiState::toggleRecipient,
                allKeys = keys,
                onSelectSigner = CipherUiState::selectSigner,
            )
            // The third argument is true while a passphrase is awaited.
            AnimatedVisibility(s.isActive) { CipherInputSection(bg, s, ::clear, s.pendingAction != null, fg) }
            if (s.isActive) CipherTextPanel(s.decryptedText, Modifier.padding(horizontal = 6.dp, vertical = 3.dp))
            // Typing, backspace and enter all route through the methods below.
            KeyboardView(layout, numberField, ::type, ::backspace, ::enter) {
                // Cycles layouts in enum order: from the last entry, (ordinal + 1) % size is 0, so
                // it wraps to the first.
                layout = KbLayout.entries[(layout.ordinal + 1) % KbLayout.entries.size]
            }
        }
    }

    // Collapsed, keys go to the host app's field; expanded, to the compose area.
    private fun type(text: String) {
        // commitText with 1 leaves the cursor after the inserted text; with no input connection
        // the key is dropped.
        if (CipherUiState.state.isActive) CipherUiState.insert(text) else currentInputConnection?.commitText(text, 1)
    }

    private fun backspace() {
        // deleteSurroundingText(1, 0) removes one character before the cursor in the host field.
        if (CipherUiState.state.isActive) CipherUiState.deleteBack() else currentInputConnection?.deleteSurroundingText(1, 0)
    }

    /**
     * Enter submits a pending passphrase, sends the compose text when expanded, else runs the
     * field's action; [newline] (long press) always types one.
     */
    private fun enter(newline: Boolean) {
        val s = CipherUiState.state
        val options = currentInputEditorInfo?.imeOptions ?: 0
        val action = options and EditorInfo.IME_MASK_ACTION
        when {
            // The cases are tried in order, so a waiting passphrase prompt always wins over
            // sending.
            s.isActive && s.pendingAction != null && !newline -> submitPassphrase()
            // An active panel with text sends it, as the Send button does.
            s.isActive && s.composeText.isNotEmpty() && !newline -> encrypt(true)
            // A newline results when the panel is active but empty, on a long press, or when the
            // field declares no action (IME_ACTION_UNSPECIFIED 0 or NONE 1). It also results when
            // the field sets IME_FLAG_NO_ENTER_ACTION. Kotlin's infix and binds tighter than !=,
            // so the flag test is (options and flag) != 0.
            s.isActive || newline || action <= EditorInfo.IME_ACTION_NONE || options and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0 -> type("\n")
            else -> currentInputConnection?.performEditorAction(action)
        }
    }

    private fun submitPassphrase() {
        // Null means nothing is pending, so Enter then does nothing.
        val (action, passphrase) = CipherUiState.takePassphrase() ?: return
        // Each action reruns the entry point that parked it, now with a passphrase, so the second
        // pass skips the prompt.
        when (action) {
            PendingAction.ENCRYPT -> encrypt(false, passphrase)
            PendingAction.SEND -> encrypt(true, passphrase)
            PendingAction.DECRYPT -> decrypt(passphrase)
            PendingAction.SIGN -> sign(passphrase)
        }
    }

    /** Encrypts the compose text; [send] then commits it to the host field and clears the compose area. */
    private fun encrypt(send: Boolean, passphrase: String? = null) {
        val s = CipherUiState.state
        when {
            // Recipients are checked before the passphrase, so no passphrase is asked for a
            // message that cannot yet be encrypted.
            s.selectedRecipientIds.isEmpty() -> CipherUiState.showRecipientPicker(send)
            // Only a chosen signing key needs a passphrase; without one, encryption runs unsigned
            // with passphrase null.
            s.selectedSigningKeyId != null && passphrase == null ->
                CipherUiState.askPassphrase(if (send) PendingAction.SEND else PendingAction.ENCRYPT)
            else -> background({ engine.encrypt(s.composeText, s.selectedRecipientIds, s.selectedSigningKeyId, passphrase) }) {
                // s was read before the job started, so the text and keys are those of the press
                // even if the state changes meanwhile. Send commits the armor to the host field
                // and empties the compose area; Encrypt puts the armor in the compose area
                // instead.
                if (send) currentInputConnection?.commitText(it, 1)
                CipherUiState.setText(if (send) "" else it)
            }
        }
    }

    /**
     * Both passes of a decrypt read the compose text at the moment they run.
     */
    private fun decrypt(passphrase: String? = null) {
        val text = CipherUiState.state.composeText
        when {
            // Clear-signed text needs only public keys, so it skips the passphrase; leading
            // whitespace is ignored when spotting the header.
            text.trimStart().startsWith("-----BEGIN PGP SIGNED MESSAGE") -> background({ engine.verify(text) }, ::show)
            // Anything else is treated as encrypted, and the first press parks DECRYPT until a
            // passphrase is entered.
            passphrase == null -> CipherUiState.askPassphrase(PendingAction.DECRYPT)
            else -> background({ engine.decrypt(text, passphrase) }, ::show)
        }
    }

    private fun show(opened: Opened) {
        // Only decryptedText changes; the compose area keeps the message.
        CipherUiState.state = CipherUiState.state.copy(decryptedText = opened.text)
        // The info row gets a line only when the message carried a signature.
        opened.signature?.let { CipherUiState.info(it, opened.warning) }
    }

    private fun sign(passphrase: String? = null) {
        val s = CipherUiState.state
        when {
            // Without a key the signer picker opens and nothing is signed. With a key, the first
            // pass asks for the passphrase, and the resumed pass replaces the compose text with
            // the clear-signed armor, using the expiry settings current at that moment.
            s.selectedSigningKeyId == null -> CipherUiState.showSignerPicker()
            passphrase == null -> CipherUiState.askPassphrase(PendingAction.SIGN)
            else -> background({ engine.clearSign(s.composeText, s.selectedSigningKeyId, passphrase, s.signExpiryDays, s.signExpiryPast) }, CipherUiState::setText)
        }
    }

    /** Runs [work] off the main thread with the spinner shown, then [done] with its result; a failure goes to the error row. */
    private fun <T> background(work: () -> T, done: (T) -> Unit) {
        // Set on the main thread before launch, so the spinner is up before any work starts.
        CipherUiState.loading = true
        scope.launch {
            try {
                // work runs on Default, and done runs back on the main-thread scope, where
                // CipherUiState and the input connection are touched.
                done(withContext(Dispatchers.Default) { work() })
                // A throw from work or from done skips this line and lands in the catch.
                CipherUiState.loading = false
            } catch (e: Exception) {
                // Exceptions without a message fall back to toString.
                CipherUiState.error(e.message ?: e.toString())
            }
        }
    }

    /**
     * Looked up on every access; the non-null assertion throws if the system offers no clipboard
     * service.
     */
    private val clipboard get() = getSystemService(ClipboardManager::class.java)!!

    private fun copy() {
        val s = CipherUiState.state
        // Copies the compose text, or the decrypted text when the compose area is empty.
        clipboard.setPrimaryClip(ClipData.newPlainText("MelnoRo", s.composeText.ifEmpty { s.decryptedText }))
    }

    private fun paste() {
        // Takes the first clip item, coercing non-text items to text; an empty clipboard pastes
        // nothing. Pasted text always goes to the compose area, never to the host field.
        clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.let { CipherUiState.insert(it.toString()) }
    }

    private fun clear() = CipherUiState.setText("")

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; the extra
     * picks Help or Settings as the first screen.
     */
    private fun openSettings(help: Boolean) = startActivity(Intent(this, SettingsActivity::class.java)
        .putExtra(SettingsActivity.EXTRA_HELP, help).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
