/*
 * Wraps a view model as a (String) -> Unit, so each call sends that key through click.
 */
package com.prinono.samsungtvremote.ui

import com.prinono.samsungtvremote.RemoteViewModel

/** Forwards a key name to [RemoteViewModel.click]. */
private class ClickFunction(private val receiver: RemoteViewModel) : (String) -> Unit {
    override operator fun invoke(key: String) = receiver.click(key)
}
