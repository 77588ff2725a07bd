/*
 * Translates game-controller key codes into TV key names: resolve and directionKey check the
 * user's mapping first and fall back to defaults, while bindable and label feed the settings list.
 * Everything here is stateless, and defaults() builds a new map on each call. resolve honours a
 * user entry for any code, even one outside bindable. Several buttons may share a default key
 * name: Y and Start both default to KEY_HOME.
 */
package com.prinono.samsungtvremote.core

/**
 * Connected-controller button map (game controllers that report as
 * DPAD/KEYCODE_BUTTON_* via KeyEvent, i.e. the standard gamepad layout) and the
 * DEFAULT bindings. The main-button set is Samsung-flavoured
 * (Cross=Enter, Circle=Return, Square=Play, Triangle=Home); every listed button is
 * bindable.
 *
 * Codes are the Android KeyEvent.KEYCODE_BUTTON_* / KEYCODE_DPAD_* values, listed
 * numerically so this file stays Android-free.
 */
object GamepadMap {

    // D-pad.
    const val DPAD_UP = 19
    const val DPAD_DOWN = 20
    const val DPAD_LEFT = 21
    const val DPAD_RIGHT = 22
    /**
     * The centre press has no binding of its own; resolve sends it to BUTTON_A's binding instead.
     */
    const val DPAD_CENTER = 23
    /**
     * ENTER is not in bindable, and resolve treats it the same way as DPAD_CENTER.
     */
    const val ENTER = 66

    // Face buttons (diamond).
    const val BUTTON_A = 96   // Cross / south
    const val BUTTON_B = 97   // Circle / east
    const val BUTTON_X = 99   // Square / west
    const val BUTTON_Y = 100  // Triangle / north

    // Centre.
    const val BUTTON_START = 108
    const val BUTTON_SELECT = 109

    // Shoulders / triggers.
    const val BUTTON_L1 = 102
    const val BUTTON_R1 = 103
    const val BUTTON_L2 = 104
    const val BUTTON_R2 = 105

    /** Controller buttons the user can (re)bind in settings, in display order. */
    val bindable: List<Int> = listOf(
        DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT,
        BUTTON_A, BUTTON_B, BUTTON_X, BUTTON_Y,
        BUTTON_START, BUTTON_SELECT,
        BUTTON_L1, BUTTON_R1, BUTTON_L2, BUTTON_R2,
    )

    /**
     * Codes not listed get a generic label; for example, DPAD_CENTER (23) shows as "Button 23".
     */
    fun label(code: Int): String = when (code) {
        BUTTON_A -> "A / Cross"
        BUTTON_B -> "B / Circle"
        BUTTON_X -> "X / Square"
        BUTTON_Y -> "Y / Triangle"
        BUTTON_START -> "Start"
        BUTTON_SELECT -> "Select"
        DPAD_UP -> "D-pad up"
        DPAD_DOWN -> "D-pad down"
        DPAD_LEFT -> "D-pad left"
        DPAD_RIGHT -> "D-pad right"
        BUTTON_L1 -> "L1 / LB"
        BUTTON_R1 -> "R1 / RB"
        BUTTON_L2 -> "L2 / LT"
        BUTTON_R2 -> "R2 / RT"
        else -> "Button $code"
    }

    /** Default keycode name for each bindable button. */
    fun defaults(): Map<Int, String> = mapOf(
        DPAD_UP to "KEY_UP",
        DPAD_DOWN to "KEY_DOWN",
        DPAD_LEFT to "KEY_LEFT",
        DPAD_RIGHT to "KEY_RIGHT",
        BUTTON_A to "KEY_ENTER",   // Cross
        BUTTON_B to "KEY_RETURN",  // Circle
        BUTTON_X to "KEY_PLAY",    // Square
        BUTTON_Y to "KEY_HOME",    // Triangle
        BUTTON_START to "KEY_HOME",
        BUTTON_SELECT to "KEY_SOURCE",
        BUTTON_L1 to "KEY_REWIND",
        BUTTON_R1 to "KEY_FF",
        BUTTON_L2 to "KEY_VOLDOWN",
        BUTTON_R2 to "KEY_VOLUP",
    )

    /**
     * Resolve a controller button to a Samsung keycode name (or null when unbound).
     * User [mapping] overrides the [defaults]. The d-pad centre and ENTER key act as
     * [BUTTON_A].
     */
    fun resolve(keyCode: Int, mapping: Map<Int, String>): String? = when (keyCode) {
        // Both codes use BUTTON_A's entry, so rebinding A rebinds them too. With mapping {96:
        // KEY_HOME}, a centre press resolves to KEY_HOME; with an empty mapping it gives
        // KEY_ENTER. Any other code with no user or default entry gives null.
        DPAD_CENTER, ENTER -> mapping[BUTTON_A] ?: defaults()[BUTTON_A]
        else -> mapping[keyCode] ?: defaults()[keyCode]
    }

    /** The TV key for a d-pad direction: the user's binding, else the default arrow. */
    fun directionKey(direction: Direction, mapping: Map<Int, String>): String {
        val code = when (direction) {
            Direction.Up -> DPAD_UP
            Direction.Down -> DPAD_DOWN
            Direction.Left -> DPAD_LEFT
            Direction.Right -> DPAD_RIGHT
        }
        // getValue cannot throw here, because all four d-pad codes have defaults; unlike resolve,
        // this never returns null.
        return mapping[code] ?: defaults().getValue(code)
    }
}
