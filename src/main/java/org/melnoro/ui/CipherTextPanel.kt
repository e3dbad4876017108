/*
 * Shows a piece of text in a rounded panel with a monospaced font and gray colors. The colors
 * follow the system dark or light setting, and nothing is drawn when the text is empty.
 */
package org.melnoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CipherTextPanel(text: String, modifier: Modifier = Modifier) {
    // Neutral gray tones for the dark and light themes
    val isDark = isSystemInDarkTheme()
    // The colors are hard-coded and picked only by isSystemInDarkTheme, not taken from the app's
    // MaterialTheme color scheme.
    val bgColor = if (isDark) Color(0xFF1A1A1A) else Color(0xFFE8E8E8)
    val textColor = if (isDark) Color(0xFFB0B0B0) else Color(0xFF444444)

    // When the string is empty, no Text is emitted, so the panel takes up no space and the
    // caller's modifier goes unused.
    if (text.isNotEmpty()) {
        // The height is clamped between 40 and 100 dp and at most five lines are shown; longer
        // text is cut off rather than scrolled.
        Text(
            text = text,
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(bgColor)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .heightIn(min = 40.dp, max = 100.dp),
            color = textColor,
            maxLines = 5,
            style = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace)
        )
    }
}
