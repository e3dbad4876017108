/*
 * Holds everything the cipher panel shows as one immutable CipherState inside a Compose mutable
 * state. Every operation replaces it with a copy, so any composable reading state recomposes after
 * each step. Editing keeps cursorPos between 0 and the text's length. Passphrase entry borrows the
 * compose area: askPassphrase stashes the text and cursor, and takePassphrase or cancelPassphrase
 * puts them back. A flag kept outside the observed state tells the caller whether to send once the
 * recipient picker closes.
 */
package org.melnoro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One snapshot of everything the cipher panel shows. */
data class CipherState(
    val isActive: Boolean = false,
    val composeText: String = "",
    val cursorPos: Int = 0,
    val decryptedText: String = "",
    val pendingAction: PendingAction? = null,
    val showPassword: Boolean = false,
    val revealLastChar: Boolean = false,
    val isLoading: Boolean = false,
    val infoMessage: String? = null,
    val infoIsWarning: Boolean = false,
    val errorMessage: String? = null,
    val selectedRecipientIds: Set<Long> = emptySet(),
    val showRecipientPicker: Boolean = false,
    val selectedSigningKeyId: Long? = null,
    val showSignerPicker: Boolean = false,
    val signExpiryDays: Int = 0,
    val signExpiryPast: Boolean = false,
)

/** The panel's state, observed by Compose, and the steps that change it. */
object CipherUiState {
    /**
     * Only assignment to this property notifies Compose, which is why every step assigns a copy;
     * tests also reset it by assigning a fresh CipherState.
     */
    var state by mutableStateOf(CipherState())

    // The compose text and cursor put aside while a passphrase is typed in their place.
    private var stashed = "" to 0
    private var sendAfterPicker = false

    var revealLastChar: Boolean
        get() = state.revealLastChar
        set(v) { state = state.copy(revealLastChar = v) }
    var signExpiry: Int
        get() = state.signExpiryDays
        set(v) { state = state.copy(signExpiryDays = v) }
    var loading: Boolean
        get() = state.isLoading
        set(v) { state = state.copy(isLoading = v) }

    fun toggle() { state = state.copy(isActive = !state.isActive) }
    fun setCursorPos(pos: Int) { state = state.copy(cursorPos = pos.coerceIn(0, state.composeText.length)) }
    fun toggleShowPassword() { state = state.copy(showPassword = !state.showPassword) }
    fun toggleSignExpiryPast() { state = state.copy(signExpiryPast = !state.signExpiryPast) }
    fun clearInfo() { state = state.copy(infoMessage = null) }
    fun clearError() { state = state.copy(errorMessage = null) }
    fun info(message: String, warning: Boolean = false) { state = state.copy(infoMessage = message, infoIsWarning = warning) }
    /**
     * Reporting an error also turns loading off, so the panel stops showing work in progress.
     */
    fun error(message: String) { state = state.copy(errorMessage = message, isLoading = false) }

    /** Replaces the compose text, cursor at its end. */
    fun setText(text: String) { state = state.copy(composeText = text, cursorPos = text.length) }
    fun insert(text: String) {
        val s = state
        // Needs cursorPos within the text. For example, with "ab" and the cursor at 1, inserting
        // "ab" gives "aabb" and moves the cursor to 3.
        state = s.copy(composeText = s.composeText.substring(0, s.cursorPos) + text + s.composeText.substring(s.cursorPos), cursorPos = s.cursorPos + text.length)
    }
    fun deleteBack() {
        val s = state
        // At position 0 nothing changes; otherwise the character just before the cursor is removed
        // and the cursor steps back one.
        if (s.cursorPos > 0) state = s.copy(composeText = s.composeText.removeRange(s.cursorPos - 1, s.cursorPos), cursorPos = s.cursorPos - 1)
    }

    fun showSignerPicker() { state = state.copy(showSignerPicker = true) }
    fun hideSignerPicker() { state = state.copy(showSignerPicker = false) }
    /** Selects the key, or deselects it when it is already the one selected. */
    fun selectSigner(keyId: Long) { state = state.copy(selectedSigningKeyId = keyId.takeIf { it != state.selectedSigningKeyId }) }

    /**
     * The send flag lasts only until the picker closes, and both hideRecipientPicker and
     * confirmRecipientPicker clear it, so shouldSendAfterPicker must be read before closing.
     */
    fun showRecipientPicker(send: Boolean) { sendAfterPicker = send; state = state.copy(showRecipientPicker = true, isLoading = false) }
    fun hideRecipientPicker() { sendAfterPicker = false; state = state.copy(showRecipientPicker = false) }
    fun confirmRecipientPicker() = hideRecipientPicker()
    fun shouldSendAfterPicker() = sendAfterPicker
    fun toggleRecipient(keyId: Long) {
        val ids = state.selectedRecipientIds
        state = state.copy(selectedRecipientIds = if (keyId in ids) ids - keyId else ids + keyId)
    }

    /** Puts the compose text aside; the compose area now collects the passphrase for [action]. */
    fun askPassphrase(action: PendingAction) {
        val s = state
        stashed = s.composeText to s.cursorPos
        // Input starts masked, and loading is turned off while the panel waits for the passphrase.
        state = s.copy(pendingAction = action, composeText = "", cursorPos = 0, showPassword = false, isLoading = false)
    }
    /** Ends passphrase entry, restores the compose text and hands back the action and passphrase. */
    fun takePassphrase(): Pair<PendingAction, String>? {
        val action = state.pendingAction ?: return null
        val passphrase = state.composeText
        // After the restore, the state no longer holds the passphrase; the returned pair is its
        // only copy.
        cancelPassphrase()
        return action to passphrase
    }
    fun cancelPassphrase() {
        state = state.copy(pendingAction = null, composeText = stashed.first, cursorPos = stashed.second, revealLastChar = false)
        // The stash is emptied after restoring, so a later call without a new askPassphrase sets
        // the compose text to empty and the cursor to 0.
        stashed = "" to 0
    }
}
