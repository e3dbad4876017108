/*
 * Hosts the settings screens in one activity: a preferences page that edits CipherPrefs directly,
 * the key list, and the help screen. A saveable string picks which screen shows. The keyboard
 * starts it with EXTRA_HELP to open at help, and Back from keys or help returns to the preferences
 * page.
 */
package org.melnoro.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melnoro.cipher.PgpEngine
import org.melnoro.settings.help.HelpScreen
import org.melnoro.ui.CipherPrefs

/** Settings: the preferences CipherPrefs reads, and the Keys and Help screens. */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CipherPrefs has to be initialised before the Preferences composable reads it.
        CipherPrefs.init(this)
        // Uses the same files directory as the keyboard's engine, so key changes made here are
        // visible there.
        val engine = PgpEngine(filesDir)
        val start = if (intent.getBooleanExtra(EXTRA_HELP, false)) "help" else "settings"
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The chosen screen survives recreation; start applies only on the first
                    // creation.
                    var screen by rememberSaveable { mutableStateOf(start) }
                    // Back is intercepted only away from the settings page; on that page, Back
                    // finishes the activity as usual.
                    BackHandler(screen != "settings") { screen = "settings" }
                    when (screen) {
                        "keys" -> KeyListScreen(engine)
                        "help" -> HelpScreen()
                        else -> Preferences { screen = it }
                    }
                }
            }
        }
    }

    companion object {
        /** Boolean extra: open at the Help screen. */
        const val EXTRA_HELP = "help"
    }
}

/**
 * Each control writes CipherPrefs at once; there is no save step.
 */
@Composable
private fun Preferences(open: (String) -> Unit) = Column(Modifier.padding(16.dp)) {
    Text("Settings", fontSize = 22.sp)
    // The line count never drops below 1 and has no upper bound.
    Stepper("Compose area lines", "${CipherPrefs.panelLines}",
        { CipherPrefs.panelLines = (CipherPrefs.panelLines - 1).coerceAtLeast(1) }, { CipherPrefs.panelLines += 1 })
    // Steps of 50 ms with a floor of 100: from 150, minus gives 100, and a second minus stays at
    // 100.
    Stepper("Long-press delay", "${CipherPrefs.longPressMs} ms",
        { CipherPrefs.longPressMs = (CipherPrefs.longPressMs - 50).coerceAtLeast(100) }, { CipherPrefs.longPressMs += 50 })
    Toggle("Key popup", CipherPrefs.popupEnabled) { CipherPrefs.popupEnabled = it }
    Toggle("Developer mode", CipherPrefs.devMode) { CipherPrefs.devMode = it }
    TextButton({ open("keys") }) { Text("Keys") }
    TextButton({ open("help") }) { Text("Help") }
}

@Composable
private fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        TextButton(onMinus) { Text("-") }
        Text(value)
        TextButton(onPlus) { Text("+") }
    }

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.toggleable(checked, onValueChange = onChange).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The Switch has no handler of its own and only shows the state; the row's toggleable
        // handles the tap once.
        Switch(checked, null)
    }
