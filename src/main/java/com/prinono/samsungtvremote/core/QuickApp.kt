/*
 * Pairs a display label with the installed TV app it opens.
 */
package com.prinono.samsungtvremote.core

data class QuickApp(val label: String, val app: TvApp)
