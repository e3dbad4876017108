package org.melnoro.ui

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

/** Handle returned from the DisposableEffect; releases the SoundPool held in [clickSoundId]. */
class ClickSoundDisposable(
    private val clickSoundId: Pair<SoundPool?, *>?
) : DisposableEffectResult {
    /**
     * Does nothing when the pair or its SoundPool is null.
     */
    override fun dispose() {
        clickSoundId?.first?.release()
    }
}
