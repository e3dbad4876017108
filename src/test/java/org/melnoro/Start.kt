package org.melnoro

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melnoro.ui.CipherUiState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the input method under Robolectric with a host text field, plays the steps of -Dtaps
 * (see the README) and saves target/melnoro.png, and target/melnoro-app.png when an activity opened.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val host = Host()
        val ime = host.ime
        var activity: Activity? = null
        for (step in System.getProperty("taps").orEmpty().split("|").filter { it.isNotEmpty() }) {
            val (label, text) = step.split(":=", limit = 2).let { it[0] to it.getOrNull(1) }
            when {
                step == "launcher" -> ime.startActivity(ime.packageManager.getLaunchIntentForPackage(ime.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Regex("switch\\d+").matches(step) -> rule.onAllNodes(isToggleable())[step.drop(6).toInt() - 1].performClick()
                text != null -> rule.onAllNodes(hasText(label)).onLast().performTextInput(text)
                label.startsWith("~") && label.length > 1 -> rule.hold(label.drop(1))
                else -> rule.tap(label)
            }
            // What the input method or the launcher starts opens as the system would open it.
            shadowOf(ime.application).nextStartedActivity?.let {
                activity = Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get()
            }
            rule.awaitDone()
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Generating…").fetchSemanticsNodes().isEmpty() }
        }
        println("Screenshot: ${save(host.view, "melnoro.png").absolutePath}")
        activity?.let { println("Screenshot: ${save(it.window.decorView, "melnoro-app.png").absolutePath}") }
        println("Host field: \"${host.field.text}\"\nInfo: ${CipherUiState.state.infoMessage}\nError: ${CipherUiState.state.errorMessage}")
    }
}
