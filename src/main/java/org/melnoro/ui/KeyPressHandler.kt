/*
 * Turns pointer gestures on one keyboard key into tap and long-press callbacks. Backspace keys are
 * handed entirely to handleBackspaceTouch, and every other key runs an endless loop with one pass
 * per gesture. When onLongPress is set, a coroutine started at press-down fires it after
 * CipherPrefs.longPressMs unless release comes first, because release cancels that job. The shared
 * fired flag stops a gesture whose long press already ran from also counting as a tap.
 */
package org.melnoro.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class KeyPressHandler(
    private val isBackspace: Boolean,
    private val onRelease: () -> Unit,
    private val active: Boolean,
    private val outerScope: CoroutineScope,
    private val onTap: () -> Unit,
    private val haptic: HapticFeedback,
    private val onLongPress: (() -> Unit)?,
    private val pressed: MutableState<Boolean>,
    private val popoverEnabled: Boolean,
    private val bumpPopoverSerial: () -> Long,
    private val key: KbKey,
    private val numMode: Boolean,
    private val mySerial: MutableState<Long>,
    private val popoverLabel: MutableState<String>,
    private val popoverShown: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (isBackspace) { coroutineScope { handleBackspaceTouch(this@invoke, onRelease, active, outerScope, onTap, haptic, onLongPress, pressed) }; return }
        coroutineScope { awaitPointerEventScope {
            // One iteration per gesture: wait for a press, then for its release or cancellation.
            while (true) {
                // Passing requireUnconsumed = false lets the key react even when another handler
                // has already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                // The long-press job sets this flag, and release checks it so one gesture cannot
                // produce both a long press and a tap.
                var fired = false
                val lpJob = if (onLongPress != null) {
                    // Keys with a secondary function give haptic feedback on long press.
                    val hasHint = key.longPress != null || key.label == "⇧" || key.label == "?123" || key.label == "↵" || key.label == " " || (numMode && key.label == "0")
                    launch {
                        delay(CipherPrefs.longPressMs); fired = true
                        if (hasHint) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        pressed.value = true
                        if (CipherPrefs.popupEnabled) showPopover(mySerial, popoverLabel, popoverShown, bumpPopoverSerial(), key.longPress ?: key.label)
                        onLongPress()
                        // Clearing the pressed state is launched on outerScope, so it does not run
                        // in the per-gesture scope.
                        outerScope.launch { clearPressedAfterLongPress(pressed) }
                    }
                } else null
                // Cancelling here drops a long press that has not fired yet. The value of up is
                // null when the gesture was cancelled.
                val up = waitForUpOrCancellation(); lpJob?.cancel()
                // A release counts as a tap only after a plain press that stayed within touchSlop,
                // so a finger that slid farther than touchSlop before lifting produces no tap.
                if (up != null && !fired && (up.position - down.position).getDistance() <= viewConfiguration.touchSlop) {
                    if (!active) outerScope.launch { clearPressedOnRelease(pressed) }
                    if (popoverEnabled) showPopover(mySerial, popoverLabel, popoverShown, bumpPopoverSerial(), key.label)
                    onTap()
                }
            }
        } }
    }
}
