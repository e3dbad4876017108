/*
 * Runs the input method under Robolectric with a real Compose UI and checks its cipher flows end
 * to end. Text is typed on the on-screen keyboard, goes through the passphrase prompt and ends up
 * in the compose area, the host field, the clipboard or the message rows. The PGP engine's error
 * reports and the action bar's enabled states are checked on their own. Tests drive the UI by
 * label through Host's helpers, wait out background crypto with awaitDone and read results from
 * CipherUiState.
 */
package org.melnoro

import android.content.ClipData
import android.content.ClipboardManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.bouncycastle.openpgp.PGPException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melnoro.cipher.PgpEngine
import org.melnoro.ui.CipherActionBar
import org.melnoro.ui.CipherPrefs
import org.melnoro.ui.CipherState
import org.melnoro.ui.CipherUiState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CipherTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var host: Host
    private lateinit var engine: PgpEngine
    /**
     * A getter, so each read sees the state at that moment rather than what it was when the test
     * began.
     */
    private val s get() = CipherUiState.state

    @Before fun start() {
        // CipherUiState is a process-wide object, so its state must be reset to keep tests
        // independent.
        CipherUiState.state = CipherState()
        host = Host()
        engine = PgpEngine(host.ime.filesDir)
        // Every test starts with one secret key, Alice's with passphrase pw, which the tests reach
        // as secretKeys()[0].
        engine.generate("Alice <alice@example.org>", "pw")
        rule.tap("Toggle")
    }

    private fun awaitDone() = rule.awaitDone()
    private fun passphrase(text: String) {
        rule.onNodeWithText("Enter passphrase").assertExists()
        rule.typeKeys(text)
        rule.tap("↵")
        awaitDone()
    }
    /**
     * Only one key exists, so the single toggleable node is Alice's.
     */
    private fun pickRecipient() {
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("1 selected").assertExists()
    }
    private fun decryptTo(text: String) {
        rule.tap("Decrypt")
        passphrase("pw")
        rule.onNodeWithText(text).assertExists()
    }

    @Test fun encryptWithoutRecipientOpensThePickerWhoseEncryptGivesAnArmoredMessage() {
        rule.typeKeys("hello")
        rule.tap("Encrypt")
        pickRecipient()
        // This tap hits the picker's Encrypt, since tap takes the last matching node, the lowest
        // on screen.
        rule.tap("Encrypt")
        awaitDone()
        assertTrue(s.composeText.startsWith("-----BEGIN PGP MESSAGE-----"))
        assertEquals("hello", engine.decrypt(s.composeText, "pw").text)
    }

    @Test fun decryptAsksThePassphraseAndShowsThePlaintextOrAnError() {
        CipherUiState.setText(engine.encrypt("hello", listOf(engine.secretKeys()[0].keyId), null, null))
        rule.tap("Decrypt")
        // A wrong passphrase is reported, and decryptTo then retries with the right one.
        passphrase("px")
        rule.onNodeWithText("Wrong passphrase").assertExists()
        decryptTo("hello")
    }

    @Test fun sendSignsWithThePassphraseCommitsToTheHostFieldAndClearsTheComposeArea() {
        rule.tap("Recipients")
        pickRecipient()
        // Cancel closes the picker but keeps the selection that the send below uses.
        rule.tap("Cancel")
        CipherUiState.selectSigner(engine.secretKeys()[0].keyId)
        rule.typeKeys("hi")
        rule.tap("↵")
        passphrase("pw")
        assertEquals("", s.composeText)
        val sent = host.field.text.toString()
        assertTrue(sent.startsWith("-----BEGIN PGP MESSAGE-----"))
        CipherUiState.setText(sent)
        decryptTo("hi")
        assertEquals("Good signature from Alice <alice@example.org>", s.infoMessage)
        assertEquals(false, s.infoIsWarning)
    }

    @Test fun signPicksAKeyAndExpiryAndClearSignsWhichDecryptVerifies() {
        rule.typeKeys("note")
        rule.tap("Sign")
        rule.onNodeWithText("Select Signing Key").assertExists()
        rule.onNode(isToggleable()).performClick()
        // The expiry starts at 0 days, so seven taps on + show 7.
        repeat(7) { rule.tap("+") }
        rule.onNodeWithText("7").assertExists()
        rule.tap("Sign")
        passphrase("pw")
        assertTrue(s.composeText.startsWith("-----BEGIN PGP SIGNED MESSAGE-----"))
        // Verifying a clear-signed message asks no passphrase, so the test only waits.
        rule.tap("Decrypt")
        awaitDone()
        rule.onNodeWithText("note").assertExists()
        assertEquals("Good signature from Alice <alice@example.org>", s.infoMessage)

        // Developer mode's "past" makes a signature that has already expired.
        CipherPrefs.devMode = true
        CipherUiState.setText("note")
        rule.hold("Sign")
        rule.tap("past")
        rule.tap("Sign")
        passphrase("pw")
        rule.tap("Decrypt")
        awaitDone()
        assertEquals("Expired signature from Alice <alice@example.org>", s.infoMessage)
        assertTrue(s.infoIsWarning)
    }

    @Test fun passphraseIsMaskedAndCancelRestoresTheComposeText() {
        rule.typeKeys("abc")
        rule.tap("Decrypt")
        rule.typeKeys("xy")
        // Only the last typed character is shown; earlier ones appear as •.
        rule.onNodeWithText("•y").assertExists()
        rule.tap("Toggle visibility")
        rule.onNodeWithText("xy").assertExists()
        rule.tap("Cancel")
        assertEquals(null, s.pendingAction)
        assertEquals("abc", s.composeText)
    }

    @Test fun copyPutsTheComposeTextOnTheClipboardAndPasteInsertsItAtTheCursor() {
        rule.typeKeys("ab")
        rule.tap("Copy")
        val clipboard = host.ime.getSystemService(ClipboardManager::class.java)!!
        assertEquals("ab", clipboard.primaryClip!!.getItemAt(0).text)
        CipherUiState.setCursorPos(1)
        rule.tap("Paste")
        // The clipboard text is inserted at the cursor, so "ab" with the cursor at 1 becomes
        // "aabb".
        assertEquals("aabb", s.composeText)
        rule.tap("Clear")
        clipboard.setPrimaryClip(ClipData.newPlainText("", "x"))
        // With the compose area cleared, Copy takes the decrypted text and replaces the x on the
        // clipboard.
        CipherUiState.state = s.copy(decryptedText = "plain")
        rule.tap("Copy")
        assertEquals("plain", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun infoRowDismissesItselfAfterFourSecondsAndBothRowsHaveADismissButton() {
        // The test clock moves only when advanced, so the 4-second dismissal can be checked
        // between 3 and 4.5 seconds.
        rule.mainClock.autoAdvance = false
        CipherUiState.info("done")
        CipherUiState.error("failed")
        rule.mainClock.advanceTimeBy(3000)
        rule.onNodeWithText("done").assertExists()
        rule.mainClock.advanceTimeBy(1500)
        rule.onNodeWithText("done").assertDoesNotExist()
        // The info row is gone by now, so the last Dismiss node belongs to the error row.
        rule.tap("Dismiss")
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("failed").assertDoesNotExist()
    }

    @Test fun engineRejectsMessagesForKeysNotHeldAndReportsBadAndUnknownSignatures() {
        val other = PgpEngine(Files.createTempDirectory("other").toFile())
        other.generate("Bob", "pw2")
        val bobId = other.secretKeys()[0].keyId
        val toBob = other.encrypt("x", listOf(bobId), null, null)
        // Bob's engine uses its own temporary directory, so Alice's engine holds no secret key for
        // his message.
        assertEquals("No secret key for this message", assertThrows(PGPException::class.java) { engine.decrypt(toBob, "pw") }.message)
        val byBob = other.clearSign("hello world", bobId, "pw2", 0, false)
        // An unknown signer is named by its 64-bit key id in 16 uppercase hex digits.
        assertEquals("Unknown signer 0x%016X".format(bobId), engine.verify(byBob).signature)
        val forged = other.verify(byBob.replace("hello", "jello"))
        // Changing one word of the signed text gives a bad signature, flagged as a warning.
        assertEquals("Bad signature from Bob" to true, forged.signature to forged.warning)
    }

    @Test fun actionBarEnablesEncryptDecryptSendOnlyForComposeTextAndNothingWhileLoading() {
        // Removing the input method's window leaves the new activity's action bar as the only
        // Compose content the rule finds.
        host.ime.getSystemService(WindowManager::class.java)!!.removeView(host.view)
        val loading = mutableStateOf(false)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { CipherActionBar(true, false, true, loading.value, {}, {}, {}, {}, {}) }
        listOf("Encrypt", "Decrypt", "Send").forEach { rule.onNodeWithContentDescription(it).assertIsNotEnabled() }
        rule.onNodeWithContentDescription("Copy").assertIsEnabled()
        loading.value = true
        rule.onNodeWithContentDescription("Copy").assertIsNotEnabled()
    }
}
