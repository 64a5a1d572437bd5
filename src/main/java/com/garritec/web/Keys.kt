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
        23,   // DPAD_CENTER
        66,   // ENTER
        160,  // NUMPAD_ENTER
        96,   // BUTTON_A
        62,   // SPACE
        79,   // HEADSETHOOK
    )

    /** Keys that go forward: right, down, page down, volume down, media next. */
    val NEXT = setOf(22, 20, 93, 25, 87)

    /** Keys that go back: left, up, page up, volume up, media previous. */
    val BACK = setOf(21, 19, 92, 24, 88)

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
