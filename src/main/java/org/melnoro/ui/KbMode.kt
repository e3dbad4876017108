package org.melnoro.ui

/** Keyboard page. */
internal enum class KbMode { ALPHA, SYM, SYM2, NUM }
