/*
 * Draws an on-screen keyboard in Compose and turns touches into typed text, backspace, Enter and
 * page or layout switches. kbRows builds the rows for the current page: letters in the chosen
 * layout, two symbol pages or a number pad. KeyboardView lays them out by weight and decides what
 * a tap or long press on each key does. KeyButton draws one key, owns its touch handling and shows
 * a popover above it. Shift, caps lock, the page and the backspace repeat job are shared by all
 * keys, and a shared counter lets only the newest press show its popover. handleBackspaceTouch is
 * a touch loop that tells a tap from a long press using the delay in CipherPrefs.
 */
package org.melnoro.ui

import android.media.SoundPool
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 捕获 tap / long-press / key-up 三件事，给上层用 */
internal suspend fun handleBackspaceTouch(
    pointerScope: PointerInputScope,
    onRelease: () -> Unit,
    active: Boolean,
    scope: CoroutineScope,
    onTap: () -> Unit,
    haptic: HapticFeedback,
    onLongPress: (() -> Unit)?,
    pressed: MutableState<Boolean>
) = with(pointerScope) {
    // coroutineScope gives the long-press timer a parent that lives only as long as this loop, so
    // cancelling the pointer input also stops a running timer.
    coroutineScope {
        awaitPointerEventScope {
            while (true) {
                // Also accept a down that another handler already consumed, so the key still
                // reacts.
                awaitFirstDown(requireUnconsumed = false)
                // Read on every press, so a changed setting applies from the next touch.
                val longPressMs = CipherPrefs.longPressMs
                var longFired = false
                // The timer runs in the outer coroutine scope so it keeps counting while this loop
                // waits for pointer events; if it ends first, the press becomes a long press.
                val lpJob = this@coroutineScope.launch {
                    delay(longPressMs)
                    longFired = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    pressed.value = true
                    // With the default 400 ms, a half-second hold runs onLongPress once at 400 ms.
                    // Releasing afterwards calls onRelease but not onTap.
                    onLongPress?.invoke()
                }
                // 等到手指抬起
                while (true) {
                    val event = awaitPointerEvent()
                    // A consumed change counts as lifted; release needs every pointer up.
                    if (event.changes.all { it.isConsumed || !it.pressed }) {
                        // 全部手指抬起
                        lpJob.cancel()
                        pressed.value = false
                        // onRelease runs on every release, tap or long press, so it can stop work
                        // that a long press started.
                        onRelease()
                        // A fired long press replaces the tap.
                        if (!longFired) {
                            // A quick tap may end before any highlight shows, so flash it for 80
                            // ms.
                            if (!active) {
                                // The flash is launched in the caller's scope rather than the
                                // loop's, so it still finishes if the touch loop is cancelled
                                // right after the release.
                                scope.launch {
                                    pressed.value = true
                                    delay(80)
                                    pressed.value = false
                                }
                            }
                            onTap()
                        }
                        break
                    }
                }
            }
        }
    }
}

/**
 * Lights the highlight for 80 ms, suspending the caller for that long.
 */
internal suspend fun clearPressedOnRelease(pressed: MutableState<Boolean>) {
    pressed.value = true
    delay(80)
    pressed.value = false
}

/**
 * Leaves the highlight on for another 100 ms after a long press, then clears it.
 */
internal suspend fun clearPressedAfterLongPress(pressed: MutableState<Boolean>) {
    delay(100)
    pressed.value = false
}

/** A key: the text it types (or the function its label names) and what a long press types. */
data class KbKey(val label: String, val longPress: String? = null)

/** Letter layouts, one for each input subtype: three rows of letters and their long-press characters. */
internal enum class KbLayout(val rows: List<String>, val longPresses: List<String>) {
    /**
     * longPresses holds one string per row, matched to keys by position. In RUSSIAN, the fifth key
     * of row 1 (е) gives ё. In row 3, six blanks skip to the seventh key (ь), which gives ъ.
     */
    ENGLISH(listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"), listOf("1234567890")),
    RUSSIAN(listOf("йцукенгшщзх", "фывапролджэ", "ячсмитьбю"), listOf("1234ё567890", "", "      ъ")),
    DVORAK(listOf("',.pyfgcrl", "aoeuidhtns", ";qjkxbmwvz"), listOf("1234567890")),
}

private val SYM_ROWS = listOf("1234567890", "@#\$_&-+()/", "*\"':;!?")
private val SYM2_ROWS = listOf("~`|•√π÷×¶∆", "£¢€¥^°={}\\", "%©®™✓[]<>")

// A blank in the long-press string leaves that key without one.
private fun keys(row: String, longPresses: String = "") =
    row.mapIndexed { i, c -> KbKey(c.toString(), longPresses.getOrNull(i)?.takeIf { it != ' ' }?.toString()) }

/** The rows of keys on [mode]'s page. */
internal fun kbRows(mode: KbMode, layout: KbLayout): List<List<KbKey>> {
    // The number pad is the same for every layout: its 0 gives + on a long press, and ABC returns
    // to letters.
    if (mode == KbMode.NUM) return listOf(keys("123-"), keys("456,"), keys("789") + KbKey("⌫"),
        listOf(KbKey("ABC"), KbKey("0", "+"), KbKey("."), KbKey("↵")))
    val alpha = mode == KbMode.ALPHA
    // Only letter pages get long-press strings. getOrElse gives "" to rows past the end of
    // longPresses, as with ENGLISH rows 2 and 3.
    val rows = (if (alpha) layout.rows else if (mode == KbMode.SYM) SYM_ROWS else SYM2_ROWS)
        .mapIndexed { i, r -> keys(r, if (alpha) layout.longPresses.getOrElse(i) { "" } else "") }
    // Row 3 starts with shift on letters, else with the key to the other symbol page.
    val pageKey = if (alpha) "⇧" else if (mode == KbMode.SYM) "=\\<" else "?123"
    // rows[2] needs every page to have three rows. For ENGLISH letters, row 3 becomes ⇧, the seven
    // letters z to m, then ⌫.
    return listOf(rows[0], rows[1], listOf(KbKey(pageKey)) + rows[2] + KbKey("⌫"),
        listOf(KbKey(if (alpha) "?123" else "ABC"), KbKey(","), KbKey(" "), KbKey("."), KbKey("↵")))
}

/** Shows [label] in this key's popover under [serial]; the key hides it again unless a newer serial took over. */
internal fun showPopover(mySerial: MutableState<Long>, popoverLabel: MutableState<String>, popoverShown: MutableState<Boolean>, serial: Long, label: String) {
    // Writing mySerial also restarts KeyButton's 400 ms hide timer, which is keyed on it.
    mySerial.value = serial
    popoverLabel.value = label
    popoverShown.value = true
}

private const val KEY_CLICK = "/system/media/audio/ui/KeyClick.ogg"

/**
 * The keyboard: pages of keys for [layout], NUM first for number fields. Typed text goes to
 * [onText]; Enter calls [onEnter] with true for a newline (long press).
 */
@Composable
internal fun KeyboardView(
    layout: KbLayout,
    numberField: Boolean,
    onText: (String) -> Unit,
    onBackspace: () -> Unit,
    onEnter: (Boolean) -> Unit,
    onNextLayout: () -> Unit,
) {
    // Keyed on numberField, so moving between a number field and a text field resets the page to
    // NUM or ALPHA; otherwise the page survives recomposition.
    var mode by remember(numberField) { mutableStateOf(if (numberField) KbMode.NUM else KbMode.ALPHA) }
    var shift by remember { mutableStateOf(false) }
    var caps by remember { mutableStateOf(false) }
    // One counter for the whole keyboard; KeyButton hands each key's handler a lambda that
    // increments it.
    val serial = remember { mutableLongStateOf(0L) }
    // Holds the running backspace repeat, so the release of any key cancels it.
    val repeat = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // The pool and the id of the sound loaded into it are kept as a pair. DisposableEffect passes
    // them to ClickSoundDisposable, whose result is disposed when KeyboardView leaves the
    // composition.
    val click = remember { SoundPool.Builder().build().let { it to it.load(KEY_CLICK, 1) } }
    DisposableEffect(Unit) { ClickSoundDisposable(click) }
    val dark = isSystemInDarkTheme()

    // True only on letter pages, so a shift or caps lock left on does not alter what symbol or
    // digit keys show or type.
    val upper = mode == KbMode.ALPHA && (shift || caps)
    // A typed letter ends a one-shot shift; caps lock stays.
    fun type(text: String) { onText(text); if (!caps) shift = false }

    Column(Modifier.fillMaxWidth().background(Color(if (dark) 0xFF2B2B2B else 0xFFC8C8C8)).padding(2.dp)) {
        for (row in kbRows(mode, layout)) Row(Modifier.fillMaxWidth().height(48.dp)) {
            for (key in row) {
                val label = if (upper) key.label.uppercase() else key.label
                // Every tap plays the click first, modifier keys included. Tapping ⇧ while caps
                // lock is on turns both off; otherwise it toggles the one-shot shift. Other keys
                // type the label as shown, so capitals while shifted.
                val tap: () -> Unit = {
                    click.first.play(click.second, 1f, 1f, 0, 0, 1f)
                    when (key.label) {
                        "⇧" -> if (caps) { caps = false; shift = false } else shift = !shift
                        "?123" -> mode = KbMode.SYM
                        "=\\<" -> mode = KbMode.SYM2
                        "ABC" -> mode = KbMode.ALPHA
                        "⌫" -> onBackspace()
                        "↵" -> onEnter(false)
                        else -> type(label)
                    }
                }
                // Weights share out each row's width. On the letter page's bottom row, ?123,
                // comma, space, period and ↵ weigh 1.5+1+4+1+1 = 8.5, so space gets 4/8.5, about
                // 47%.
                Box(Modifier.weight(if (key.label == " ") 4f else if (key.label.length > 1) 1.5f else 1f)) {
                    // A long press on =\< or ABC acts as a tap, ⇧ locks caps, ?123 jumps to the
                    // number pad, and space moves to the next layout. Other keys type their
                    // long-press character, or their shown label if they have none, and this also
                    // ends a one-shot shift.
                    KeyButton(key, label, key.label == "⇧" && upper, mode == KbMode.NUM, serial, scope, dark,
                        onTap = tap,
                        onLongPress = {
                            when (key.label) {
                                "=\\<", "ABC" -> tap()
                                "⇧" -> caps = true
                                "?123" -> mode = KbMode.NUM
                                // Backspace repeats from the long press until the key is released.
                                "⌫" -> repeat.value = scope.launch { while (true) { onBackspace(); delay(50) } }
                                "↵" -> onEnter(true)
                                " " -> onNextLayout()
                                else -> type(key.longPress ?: label)
                            }
                        },
                        onRelease = { repeat.value?.cancel() },
                    )
                }
            }
        }
    }
}

/**
 * Draws one key and its popover. Its touches go to a KeyPressHandler built from the key, the
 * callbacks and the pressed and popover states this function owns.
 */
@Composable
private fun KeyButton(
    key: KbKey, label: String, active: Boolean, numMode: Boolean, serial: MutableLongState, scope: CoroutineScope,
    dark: Boolean, onTap: () -> Unit, onLongPress: () -> Unit, onRelease: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val mySerial = remember { mutableStateOf(0L) }
    val popoverLabel = remember { mutableStateOf("") }
    val popoverShown = remember { mutableStateOf(false) }
    // The long-lived handler calls through these, so it always runs the newest callbacks without
    // being rebuilt when the caller passes new lambdas.
    val tap by rememberUpdatedState(onTap)
    val longPress by rememberUpdatedState(onLongPress)
    val release by rememberUpdatedState(onRelease)
    val haptic = LocalHapticFeedback.current
    // Read during composition, so changing the setting recomposes the key and, through the
    // handler's keys, rebuilds its touch handling.
    val popoverEnabled = CipherPrefs.popupEnabled
    // One handler for as long as what it holds is the same, so recomposing does not cut a press short.
    val handler = remember(key, label, active, numMode, popoverEnabled) {
        // The key as shown, so the popover repeats a shifted letter as it is typed.
        KeyPressHandler(key.label == "⌫", { release() }, active, scope, { tap() }, haptic, { longPress() }, pressed,
            popoverEnabled, { ++serial.longValue }, key.copy(label = label), numMode, mySerial, popoverLabel, popoverShown)
    }
    // Restarts whenever mySerial changes, so the popover hides 400 ms after this key's latest
    // showing, not its first.
    LaunchedEffect(mySerial.value) {
        delay(400)
        popoverShown.value = false
    }
    // The pressed colour also shows while active, as for ⇧ with shift or caps on. pointerInput is
    // keyed on the handler, so touch handling restarts only when a new handler is built.
    Box(Modifier.fillMaxSize().padding(3.dp).clip(RoundedCornerShape(6.dp))
        .background(Color(if (pressed.value || active) (if (dark) 0xFF6A6A6A else 0xFF8E8E8E) else (if (dark) 0xFF454545 else 0xFFF5F5F5)))
        .pointerInput(handler, handler), contentAlignment = Alignment.Center) {
        Text(label, color = Color(if (dark) 0xFFE0E0E0 else 0xFF1A1A1A), fontSize = if (label.length > 1) 14.sp else 18.sp, maxLines = 1)
    }
    // Only the key holding the newest serial draws its popover, so a quick press on another key
    // hides this one at once. The popover is lifted 48 dp, one row's height.
    if (popoverShown.value && mySerial.value == serial.longValue) {
        // Only a picture of the key: it takes no touches and has no semantics of its own.
        Box(Modifier.offset(y = (-48).dp).zIndex(1f).fillMaxSize().clearAndSetSemantics {}.clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF1E88E5)), contentAlignment = Alignment.Center) {
            Text(popoverLabel.value, color = Color.White, fontSize = 22.sp)
        }
    }
}
