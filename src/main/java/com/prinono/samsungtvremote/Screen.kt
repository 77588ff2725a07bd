/*
 * Defines the fixed set of screens the app can show, as an enum.
 */
package com.prinono.samsungtvremote

enum class Screen { Discover, Remote, Apps, Game, Mapping, Settings }
