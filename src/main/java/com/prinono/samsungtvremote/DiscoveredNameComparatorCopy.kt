/*
 * Sorts discovered TVs alphabetically by name without regard to case, through lowercased
 * compareValues.
 */
package com.prinono.samsungtvremote

import com.prinono.samsungtvremote.net.DiscoveredTv
import java.util.Comparator

private class DiscoveredNameComparatorCopy : Comparator<DiscoveredTv> {
    override fun compare(a: DiscoveredTv, b: DiscoveredTv): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
