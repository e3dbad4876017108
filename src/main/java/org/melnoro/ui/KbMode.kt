package org.melnoro.ui

/** Keyboard page. */
private enum class KbMode { ALPHA, SYM, SYM2, NUM }
