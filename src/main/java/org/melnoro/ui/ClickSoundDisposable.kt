package org.melnoro.ui

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

/** Handle returned from the DisposableEffect; releases the SoundPool held in [clickSound]. */
class ClickSoundDisposable(
    private val clickSound: Pair<SoundPool?, *>?
) : DisposableEffectResult {
    /**
     * Does nothing when the pair or its SoundPool is null.
     */
    override fun dispose() {
        clickSound?.first?.release()
    }
}
