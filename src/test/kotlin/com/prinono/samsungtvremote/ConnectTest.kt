package com.prinono.samsungtvremote

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prinono.samsungtvremote.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConnectTest : StandInTest() {
    @Test fun typedAddressWaitsForAllowThenKeepsTokenAndDeviceInfo() {
        tv.autoAllow = false
        connectByIp(waitConnected = false)
        waitForText("Press Allow on the TV")
        tv.allow()
        waitForText("Connected")
        waitFor { LocalStore(app).loadTvs().singleOrNull()?.token != null }
        assertEquals(tv.tokens.toList(), listOf(LocalStore(app).loadTvs().single().token))
        val saved = LocalStore(app).loadTvs().single()
        waitFor { vm().ui.value.saved.single().mac == tv.mac }
        assertEquals(tv.model, vm().ui.value.saved.single().model)
        assertTrue(saved.host == tv.host)
    }

    @Test fun badOrEmptyAddressIsRefusedWithItsMessage() {
        tap("Connect")
        waitForText("Enter the TV's IPv4 address")
        compose.onNodeWithText("TV IP address").performTextInput("not an ip")
        tap("Connect")
        waitForText("Enter the TV's IPv4 address")
        assertEquals(Screen.Discover, vm().ui.value.screen)
    }

    @Test fun tokenTheTvNeverIssuedIsRefused() {
        val store = LocalStore(app)
        connectByIp()
        val tvs = vm().ui.value.saved
        restart { store.saveTvs(tvs.map { it.copy(token = "forged") }) }
        tap("Connect", 1)
        waitForText("rejected the saved token")
        waitFor { store.loadTvs().single().token == null }
    }

    @Test fun savedTokenIsReusedWithoutAskingAgain() {
        connectByIp()
        val issued = tv.tokens.toList()
        restart { tv.autoAllow = false }
        tap("Connect", 1)
        waitForText("Connected")
        assertEquals(issued, tv.tokens.toList())
    }
}
