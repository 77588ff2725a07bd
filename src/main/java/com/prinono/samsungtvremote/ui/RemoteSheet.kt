/*
 * Holds Keyboard and Numbers as the only two sheet values.
 */
package com.prinono.samsungtvremote.ui

enum class RemoteSheet { Keyboard, Numbers }
