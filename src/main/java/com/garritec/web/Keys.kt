/*
 * Maps raw Android key codes to actions and digits. meaning checks the confirm set first, then
 * forward, then back, and gives null for any other code. digit accepts the number-row and numpad
 * ranges from KeyEvent and subtracts each range's zero code, so it gives 0 to 9.
 */
package com.garritec.web

import android.view.KeyEvent

/**
 * Which key codes mean what, and which keys are digits.
 */
object Keys {

    /** Keys that confirm / select. */
    val TAP = setOf(
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_HEADSETHOOK,
    )

    /** Keys that go forward: right, down, page down, volume down, media next. */
    val NEXT = setOf(
        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN,
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT,
    )

    /** Keys that go back: left, up, page up, volume up, media previous. */
    val BACK = setOf(
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP,
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    )

    enum class Act { TAP, NEXT, BACK, HOLD }

    /** What this key was pressed FOR, or null if it was nothing ours. */
    fun meaning(code: Int): Act? = when (code) {
        in TAP -> Act.TAP
        in NEXT -> Act.NEXT
        in BACK -> Act.BACK
        else -> null
    }

    /** The digit of a number-row or numpad key, or null. */
    fun digit(code: Int): Int? = when (code) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> code - KeyEvent.KEYCODE_NUMPAD_0
        else -> null
    }
}
