/*
 * Sets up the input method under Robolectric the way a host app would: an activity with one
 * EditText, the CipherIme service with its input view, an input session started on the field's
 * InputConnection, and the view shown in a window so Compose can lay it out. Helper extensions
 * then press UI nodes by label, type one key per character and wait for background work that
 * finishes on the main looper. Another helper saves a view as a PNG.
 */
package org.melnoro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.melnoro.ui.CipherUiState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * The host's part, as the framework plays it: an app's text field, its InputConnection handed to
 * the real input method, and the input method's view shown in a window.
 */
class Host(inputType: Int = InputType.TYPE_CLASS_TEXT) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val field = EditText(activity).also { it.inputType = inputType; activity.setContentView(it) }
    val ime: CipherIme = Robolectric.buildService(CipherIme::class.java).create().get()
    val view = ime.onCreateInputView()

    init {
        val info = EditorInfo()
        // EditText fills info with the field's input type and options, so the inputType given to
        // Host is what the input method sees.
        val connection = field.onCreateInputConnection(info)
        // Starts the session through ReflectionHelpers, with restarting set to false as for a
        // fresh session.
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", from(InputConnection::class.java, connection),
            from(EditorInfo::class.java, info), from(Boolean::class.javaPrimitiveType, false))
        // The service's own window needs a window token, which Robolectric has not; an overlay window shows the view.
        ime.getSystemService(WindowManager::class.java)!!.addView(view, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, 0))
    }
}

// A finger on what shows [label] as text or description; the last such node is the one lowest on screen.
private fun ComposeTestRule.node(label: String) = onAllNodes(hasText(label) or hasContentDescription(label)).onLast()
fun ComposeTestRule.tap(label: String) = node(label).performClick()
/**
 * The default 1000 ms hold is longer than the 400 ms default long-press delay.
 */
fun ComposeTestRule.hold(label: String, ms: Long = 1000) = node(label).performTouchInput { down(center); advanceEventTime(ms); up() }
/**
 * Each character must be the exact label of a key on the page showing, since hasText matches whole
 * texts by default.
 */
fun ComposeTestRule.typeKeys(text: String) = text.forEach { tap(it.toString()) }

/** Waits for the input method's work off the main thread; its result lands on the main looper, which Robolectric runs only when idled. */
fun ComposeTestRule.awaitDone() {
    // Stops after 20 seconds even if loading never ends, then lets Compose settle.
    val end = System.currentTimeMillis() + 20_000
    while (CipherUiState.state.isLoading && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    waitForIdle()
}

fun save(view: View, name: String) = File("target", name).also { file ->
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
