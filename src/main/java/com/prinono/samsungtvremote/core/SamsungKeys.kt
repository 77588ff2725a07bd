/*
 * Names the Samsung KEY_* code strings as constants, builds digit codes on demand, and pairs each
 * code with a label for a key picker, with digits 0–9 appended after the named keys. labelOf scans
 * choices for the first pair whose code matches, so KEY_7 gives "7". A code not in choices, such
 * as one a caller built itself, is returned unchanged as its own label.
 */
package com.prinono.samsungtvremote.core

/** Common Samsung `KEY_*` names used by the remote and by system actions. */
object SamsungKeys {
    /**
     * These are plain string constants; labelOf shows the picker labels in choices, not these
     * constant names.
     */
    const val POWER = "KEY_POWER"
    const val UP = "KEY_UP"
    const val DOWN = "KEY_DOWN"
    const val LEFT = "KEY_LEFT"
    const val RIGHT = "KEY_RIGHT"
    const val ENTER = "KEY_ENTER"
    const val RETURN = "KEY_RETURN"
    const val EXIT = "KEY_EXIT"
    const val HOME = "KEY_HOME"
    const val MENU = "KEY_MENU"
    const val SOURCE = "KEY_SOURCE"
    const val VOLUP = "KEY_VOLUP"
    const val VOLDOWN = "KEY_VOLDOWN"
    const val MUTE = "KEY_MUTE"
    const val CHUP = "KEY_CHUP"
    const val CHDOWN = "KEY_CHDOWN"
    const val PLAY = "KEY_PLAY"
    const val PAUSE = "KEY_PAUSE"
    const val STOP = "KEY_STOP"
    const val REWIND = "KEY_REWIND"
    const val FF = "KEY_FF"
    const val HDMI = "KEY_HDMI"
    const val RED = "KEY_RED"
    const val GREEN = "KEY_GREEN"
    const val YELLOW = "KEY_YELLOW"
    const val BLUE = "KEY_BLUE"
    const val INFO = "KEY_INFO"
    const val GUIDE = "KEY_GUIDE"
    const val TOOLS = "KEY_TOOLS"
    const val CONTENTS = "KEY_CONTENTS"

    /** The key for a single digit 0–9. */
    fun digit(n: Int): String {
        // A value outside 0..9 throws IllegalArgumentException rather than producing a code such
        // as KEY_10.
        require(n in 0..9)
        // The digit is appended as is, so digit(0) gives KEY_0 and digit(9) gives KEY_9.
        return "KEY_$n"
    }

    /** Labelled keys offered by the key-picker, in display order (includes digits 0–9). */
    val choices: List<Pair<String, String>> = listOf(
        "Enter" to ENTER, "Back" to RETURN, "Exit" to EXIT,
        "Up" to UP, "Down" to DOWN, "Left" to LEFT, "Right" to RIGHT,
        "Home" to HOME, "Menu" to MENU, "Source" to SOURCE, "Power" to POWER,
        "Volume up" to VOLUP, "Volume down" to VOLDOWN, "Mute" to MUTE,
        "Channel up" to CHUP, "Channel down" to CHDOWN,
        "Play" to PLAY, "Pause" to PAUSE, "Rewind" to REWIND, "Fast forward" to FF, "Stop" to STOP,
        "HDMI" to HDMI, "Smart Hub" to CONTENTS,
        "Info" to INFO, "Guide" to GUIDE, "Tools" to TOOLS,
        "Red" to RED, "Green" to GREEN, "Yellow" to YELLOW, "Blue" to BLUE,
    ) + (0..9).map { it.toString() to digit(it) }

    /** Display name for a key — the picker label when known, otherwise the raw code. */
    fun labelOf(key: String): String = choices.firstOrNull { it.second == key }?.first ?: key
}
