/*
 * One of four actions; ordinals follow declaration order, so ENCRYPT is 0.
 */
package org.melnoro.ui

enum class PendingAction { ENCRYPT, DECRYPT, SIGN, SEND }
