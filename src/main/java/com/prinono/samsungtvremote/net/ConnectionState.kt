/*
 * Sealed set of connection states, so a when over them can be exhaustive; every state except Idle
 * names the TV host it concerns.
 */
package com.prinono.samsungtvremote.net

/** All the states the connection can be in. */
sealed class ConnectionState {
    data object Idle : ConnectionState()
    data class Connecting(val host: String) : ConnectionState()
    /** The TV is waiting for the user to allow the connection. */
    data class WaitingForAllow(val host: String) : ConnectionState()
    data class Connected(val host: String, val secure: Boolean) : ConnectionState()
    data class Reconnecting(val host: String, val attempt: Int, val reason: String) : ConnectionState()
}
