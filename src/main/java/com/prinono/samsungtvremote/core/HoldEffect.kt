/*
 * HoldTracker.down returns Send before StartRepeat for a key, so a caller that runs the list in
 * order clicks once before the repetition starts.
 */
package com.prinono.samsungtvremote.core

/**
 * Side-effects produced by [HoldTracker]. `Send` is a one-shot key use; the
 * Start/Stop pair signals a continuous hold so the *caller* can begin/end the
 * command repetition.
 */
sealed class HoldEffect {
    data class Send(val key: String, val cmd: SamsungProtocol.KeyCmd) : HoldEffect()
    data class StartRepeat(val key: String) : HoldEffect()
    data class StopRepeat(val key: String) : HoldEffect()
}
