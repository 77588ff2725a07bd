/*
 * Same wrapper: the returned function forwards each key name to click.
 */
package com.prinono.samsungtvremote.ui

import com.prinono.samsungtvremote.RemoteViewModel

internal fun RemoteViewModel.clickKeyRef2(): (String) -> Unit = { key -> click(key) }
