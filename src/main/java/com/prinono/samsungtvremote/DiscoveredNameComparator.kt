/*
 * Orders discovered TVs by name, ignoring case, by comparing the lowercased names with
 * compareValues.
 */
package com.prinono.samsungtvremote

import com.prinono.samsungtvremote.net.DiscoveredTv
import java.util.Comparator

private class DiscoveredNameComparator : Comparator<DiscoveredTv> {
    override fun compare(a: DiscoveredTv, b: DiscoveredTv): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
