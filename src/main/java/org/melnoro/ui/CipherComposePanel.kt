/*
 * Shows a monospace text panel with its own blinking cursor; it does not edit the text. The caller
 * owns the text and cursor position and gets a character offset back through onCursorMoved when
 * the panel is tapped. In password mode the text becomes bullets, with the last character
 * optionally left visible. Each text layout is saved in state, and the next composition uses it to
 * place the cursor and map taps. The layout callback also scrolls down when the cursor nears the
 * bottom of the height cap.
 */
package org.melnoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These paddings sit inside the scrolling content, so their pixel values are also used to turn tap
 * positions into text coordinates.
 */
private val HORIZ_PAD = 10.dp
private val VERT_PAD = 6.dp

@Composable
fun CipherComposePanel(
    text: String,
    cursorPos: Int,
    onCursorMoved: (Int) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Type message to encrypt...",
    isPassword: Boolean = false,
    active: Boolean = true,
    revealLastChar: Boolean = false
) {
    val dark = isSystemInDarkTheme()
    val bgColor = if (dark) Color(0xFF222222) else Color(0xFFF0F0F0)
    val textColor = if (dark) Color(0xFFE0E0E0) else Color(0xFF1A1A1A)
    val placeholderColor = if (dark) Color(0xFF707070) else Color(0xFF909090)
    val cursorColor = if (dark) Color.White else Color.Black

    // Masking keeps the same length as text, so cursorPos indexes both. For example, "abc" with
    // revealLastChar becomes "••c". The empty branch is needed because last() throws on an empty
    // string.
    val displayText = when {
        !isPassword -> text
        revealLastChar -> if (text.isNotEmpty()) 
            "\u2022".repeat(text.length - 1) + text.last() 
        else "\u2022".repeat(text.length)
        else -> "\u2022".repeat(text.length)
    }

    // Clamping stops getCursorRect from getting an offset past the end of the text.
    val cursor = cursorPos.coerceIn(0, displayText.length)
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current
    val hPadPx = with(density) { HORIZ_PAD.toPx() }
    val vPadPx = with(density) { VERT_PAD.toPx() }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    var showCursor by remember { mutableStateOf(true) }
    var lastCursorPos by remember { mutableStateOf(cursorPos) }

    // Checking against the last seen position during composition makes the cursor reappear as soon
    // as it moves, instead of possibly staying hidden for up to 530 ms.
    if (cursorPos != lastCursorPos) {
        showCursor = true
        lastCursorPos = cursorPos
    }

    // Keyed on Unit, so this loop starts once and stops only when the panel leaves composition.
    // Each toggle writes state and so causes a recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(530)
            showCursor = !showCursor
        }
    }

    // Guard against stale layout after text change
    val lr = layoutResult?.takeIf { it.layoutInput.text.length == displayText.length }

    // The height cap is 30 dp per configured line. For example, 4 lines gives a 120 dp maximum,
    // and the panel never gets shorter than 60 dp.
    val maxHeight = CipherPrefs.panelLines * 30

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .heightIn(min = 60.dp, max = maxHeight.dp)
            .pointerInput(displayText, lr) {
                // Tap coordinates are relative to the outer box, while the layout measures text
                // inside the padding and scroll content, so padding is subtracted and the scroll
                // offset added. The gesture restarts when displayText or its layout changes, so
                // the captured lr is refreshed with them.
                detectTapGestures { offset ->
                    if (lr != null) {
                        val x = offset.x - hPadPx
                        val y = offset.y - vPadPx + scrollState.value
                        onCursorMoved(lr.getOffsetForPosition(Offset(x, y)))
                    }
                }
            }
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(scrollState)
                .padding(horizontal = HORIZ_PAD, vertical = VERT_PAD)
        ) {
            // The placeholder's layout is saved too, but its length differs from the empty
            // displayText unless the placeholder is itself empty. So lr is normally null here,
            // taps are ignored, and the cursor is drawn at the content origin with a fixed size.
            if (displayText.isEmpty()) {
                Text(
                    text = placeholder,
                    color = placeholderColor,
                    style = TextStyle(fontSize = 17.sp, fontFamily = FontFamily.Monospace),
                    onTextLayout = { result -> layoutResult = result }
                )
                if (active && showCursor) {
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .height(22.dp)
                            .background(cursorColor)
                    )
                }
            } else {
                Text(
                    text = displayText,
                    style = TextStyle(
                        color = textColor,
                        fontSize = 17.sp,
                        fontFamily = FontFamily.Monospace
                    ),
                    onTextLayout = { result ->
                        layoutResult = result
                        // Auto-scroll to keep cursor visible
                        val cursorRect = result.getCursorRect(cursor)
                        val maxHeightPx = with(density) { maxHeight.dp.roundToPx() }
                        val targetScroll = cursorRect.bottom.toInt() - maxHeightPx + 40
                        if (targetScroll > 0 && targetScroll > scrollState.value) {
                            // The target is the cursor bottom minus the cap plus 40 px. For
                            // example, a 120 px cap with the cursor bottom at 150 px gives 70. The
                            // panel only scrolls forward here, never back up.
                            scope.launch { scrollState.animateScrollTo(targetScroll) }
                        }
                    }
                )
                // The cursor comes from the previous layout, checked against the current length.
                // The check keeps getCursorRect off a shorter stale layout, though the cursor may
                // lag one frame behind a same-length change.
                if (active && showCursor && lr != null) {
                    val cursorRect = lr.getCursorRect(cursor)
                    Box(
                        modifier = Modifier
                            .offset {
                                // The rect is in text coordinates, and this box sits inside the
                                // same padding and scroll content, so it needs no adjustment.
                                // Setting the offset in the layout phase avoids recomposing when
                                // only the position changes.
                                IntOffset(
                                    x = cursorRect.left.toInt(),
                                    y = cursorRect.top.toInt()
                                )
                            }
                            .height(with(density) { (cursorRect.bottom - cursorRect.top).toDp() })
                            .width(4.dp)
                            .background(cursorColor)
                    )
                }
            }
        }
    }
}
