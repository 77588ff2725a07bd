/*
 * Wraps the view model's click as a function of a key name.
 */
package com.prinono.samsungtvremote.ui

import com.prinono.samsungtvremote.RemoteViewModel

internal fun RemoteViewModel.clickKeyRef1(): (String) -> Unit = { key -> click(key) }
