package org.melnoro

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melnoro.settings.SettingsActivity
import org.melnoro.ui.CipherPrefs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun open(help: Boolean = false) = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_HELP, help)).setup().get()

    @Test fun preferencesChangedInTheActivityAreWhatCipherPrefsReads() {
        open()
        rule.onAllNodesWithText("+")[1].performClick()
        rule.tap("Key popup")
        rule.tap("Developer mode")
        val prefs = ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("cipher_prefs", 0)
        assertEquals(450L, prefs.getLong("longPressMs", 0))
        assertEquals(Triple(450L, false, true), Triple(CipherPrefs.longPressMs, CipherPrefs.popupEnabled, CipherPrefs.devMode))
    }

    @Test fun keysScreenGeneratesExportsDeletesAndImportsKeys() {
        val activity = open()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        rule.tap("Keys")
        rule.onNodeWithText("No keys stored. Generate or import a PGP key.").assertExists()
        rule.tap("Generate key")
        rule.onNodeWithText("User ID").performTextInput("Carol <carol@example.org>")
        rule.onNodeWithText("Passphrase").performTextInput("pw")
        rule.tap("Generate")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Carol <carol@example.org>").fetchSemanticsNodes().isNotEmpty() }

        rule.tap("Carol <carol@example.org>")
        rule.onNodeWithText("Passphrase").performTextInput("px")
        rule.tap("Copy")
        rule.onNodeWithText("Wrong passphrase").assertExists()
        rule.onNodeWithText("Passphrase").performTextClearance()
        rule.onNodeWithText("Passphrase").performTextInput("pw")
        rule.tap("Copy")
        val secret = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(secret.startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----"))

        rule.tap("Delete")
        rule.onNodeWithText("Confirm Delete").assertExists()
        rule.tap("Delete")
        rule.onNodeWithText("No keys stored. Generate or import a PGP key.").assertExists()

        rule.tap("Import key")
        rule.onNodeWithText("Carol <carol@example.org>").assertExists()
        rule.onNodeWithText("Key imported").assertExists()
    }

    @Test fun helpButtonsSwitchBetweenTheHelpForEachPanelState() {
        open(help = true)
        rule.onNodeWithText("Collapsed, MelnoRo is an ordinary keyboard", substring = true).assertExists()
        rule.tap("Expanded")
        rule.onNodeWithText("Expanded, keys type into the compose area", substring = true).assertExists()
        rule.tap("Collapsed")
        rule.onNodeWithText("Collapsed, MelnoRo is an ordinary keyboard", substring = true).assertExists()
    }

    @Test fun panelSettingsAndHelpButtonsStartTheSettingsActivity() {
        val host = Host()
        rule.tap("Settings")
        rule.tap("Help")
        val app = shadowOf(host.ime.application)
        assertEquals(listOf(true, false), List(2) { app.nextStartedActivity }.map {
            assertEquals(SettingsActivity::class.java.name, it.component!!.className)
            it.getBooleanExtra(SettingsActivity.EXTRA_HELP, false)
        })
    }
}
