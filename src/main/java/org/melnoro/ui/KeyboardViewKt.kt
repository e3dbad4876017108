package org.melnoro.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 捕获 tap / long-press / key-up 三件事，给上层用 */
private suspend fun PointerInputScope.keyPressGestures(
    onRelease: () -> Unit,
    active: Boolean,
    scope: CoroutineScope,
    onTap: () -> Unit,
    haptic: HapticFeedback,
    onLongPress: (() -> Unit)?,
    pressed: MutableState<Boolean>
) {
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
                    delay(longPressMs.toLong())
                    longFired = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    pressed.value = true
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
                        onRelease()
                        // A fired long press replaces the tap.
                        if (!longFired) {
                            // A quick tap may end before any highlight shows, so flash it for 80
                            // ms.
                            if (!active) {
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

private suspend fun flashPressed(pressed: MutableState<Boolean>) {
    pressed.value = true
    delay(80)
    pressed.value = false
}

private suspend fun releaseAfterDelay(pressed: MutableState<Boolean>) {
    delay(100)
    pressed.value = false
}
