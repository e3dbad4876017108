/*
 * Keeps four user settings in a private SharedPreferences file and makes Compose recompose when
 * any of them changes. Every getter reads a snapshot counter before the preference, and init and
 * every setter increment that counter. As a result, composables that read a setting are
 * invalidated by any later write. Before init, getters return their defaults and setters store
 * nothing.
 */
package org.melnoro.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf

/** The user's settings, kept in SharedPreferences; Compose re-reads them after each change. */
object CipherPrefs {
    private var prefs: SharedPreferences? = null
    private val version = mutableIntStateOf(0)

    fun init(context: Context) {
        prefs = context.getSharedPreferences("cipher_prefs", Context.MODE_PRIVATE)
        version.intValue++
    }

    private fun <T> read(default: T, get: SharedPreferences.() -> T): T = version.intValue.let { prefs?.get() ?: default }
    private fun write(put: SharedPreferences.Editor.() -> Unit) {
        // apply() changes the in-memory values at once and writes the file later, so readers woken
        // by the increment below already see the new value.
        prefs?.edit()?.apply(put)?.apply()
        version.intValue++
    }

    /** Lines of text the compose area grows to before it scrolls. */
    var panelLines: Int
        get() = read(4) { getInt("panelLines", 4) }
        set(v) = write { putInt("panelLines", v) }
    var longPressMs: Long
        get() = read(400L) { getLong("longPressMs", 400L) }
        set(v) = write { putLong("longPressMs", v) }
    var popupEnabled: Boolean
        get() = read(true) { getBoolean("popupEnabled", true) }
        set(v) = write { putBoolean("popupEnabled", v) }
    var devMode: Boolean
        get() = read(false) { getBoolean("devMode", false) }
        set(v) = write { putBoolean("devMode", v) }
}
