package com.prinono.samsungtvremote

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prinono.samsungtvremote.core.HomeBarProfile
import com.prinono.samsungtvremote.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppsTest : StandInTest() {
    private val netflix = "3201907018807"

    private fun openApps() {
        connectByIp()
        tap("Apps")
        waitFor { vm().ui.value.installedAppIds.contains(netflix) }
    }

    @Test fun tappingAnUntaughtAppTeachesThePathThenReplaysIt() {
        openApps()
        tap("Netflix")
        waitForText("Teach Netflix")
        waitFor(15_000) { vm().ui.value.homeBarTeach?.ready == true }
        tapDescription("Right")
        waitFor { vm().ui.value.homeBarTeach?.keys == listOf("KEY_RIGHT") }
        tap("Save")
        waitFor { vm().ui.value.homePaths[netflix]?.keys == listOf("KEY_RIGHT") && vm().ui.value.banner == null }
        tapDescription("Edit apps")
        tap("Use search")
        waitFor { vm().ui.value.homePaths[netflix]?.useSearch == true && vm().ui.value.banner == null }
        tapDescription("Done")
        tv.received.clear()
        tap("Netflix")
        waitFor(15_000) {
            tv.received == listOf("key Click KEY_HOME", "key Click KEY_RIGHT", "text Netflix", "text-end", "key Click KEY_ENTER")
        }
    }

    @Test fun acknowledgedDirectLaunchOpensTheAppOverTheSocket() {
        openApps()
        val host = tv.host
        LocalStore(app).saveHomeBars(mapOf(host to HomeBarProfile(host = host, alwaysUseHomeBar = false, directAcknowledged = true)))
        restart()
        tap("Connect", 1)
        waitForText("Connected")
        vm().show(Screen.Apps)
        waitForText("Netflix")
        tap("Netflix")
        waitFor { "launch $netflix" in tv.received && vm().ui.value.launchStatus == "Opening Netflix." }
    }

    @Test fun withoutASocketListTheHttpProbeFindsTheApps() {
        tv.answerAppList = false
        connectByIp(waitConnected = false)
        waitForText("Connected")
        tap("Apps")
        waitFor(15_000) { vm().ui.value.installedAppIds.toSet() == tv.apps.keys }
        assertTrue(vm().ui.value.diagnostics.any { it.startsWith("GET http://${tv.host}:8001/api/v2/applications/") })
        compose.onNodeWithText("Apps").performTouchInput { longClick() }
        waitForText("App list diagnostics")
    }

    @Test fun customAppsNeedBothFieldsAndAppsCanBeHiddenShownAndMoved() {
        openApps()
        tap("+ Add a missing app")
        tap("Add")
        waitForText("Enter both a name and an app id.")
        waitFor { vm().ui.value.banner == null }
        tap("+ Add a missing app")
        compose.onNodeWithText("Custom name").performTextInput("Stand-in Player")
        compose.onNodeWithText("App ID").performTextInput("standin.player")
        tap("Add")
        waitFor { vm().ui.value.apps.any { it.name == "Stand-in Player" } && vm().ui.value.banner == null }
        tapDescription("Edit apps")
        // The custom card follows the eight catalogue cards.
        tapDescription("Move up", 8)
        waitFor { LocalStore(app).loadLibraries()[tv.host]?.order?.isNotEmpty() == true }
        // On Robolectric's narrow screen the Hide button sits outside the card, so it is called directly.
        vm().hideApp("standin.player")
        waitFor { vm().ui.value.hiddenApps.isNotEmpty() }
        tap("Show")
        waitFor { vm().ui.value.hiddenApps.isEmpty() }
        assertEquals("Stand-in Player", LocalStore(app).loadLibraries()[tv.host]?.custom?.single()?.name)
    }
}
