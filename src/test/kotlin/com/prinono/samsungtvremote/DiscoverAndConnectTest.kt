package com.prinono.samsungtvremote

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiscoverAndConnectTest : StandInTest() {
    @Test fun scanListsTheStandInTvAndConnectingPairs() {
        tap("Scan for TVs")
        waitForText(tv.name, 15_000)
        tap("Connect", 1)
        waitForText("Connected")
    }
}
