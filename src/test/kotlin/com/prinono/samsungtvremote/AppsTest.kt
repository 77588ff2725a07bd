package com.prinono.samsungtvremote

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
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

    /** Switches "Always use Home bar" off in Settings, then taps Netflix on the Apps screen. */
    private fun tapNetflixWithTheHomeBarSwitchOff() {
        connectByIp()
        tap("Settings")
        compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        waitFor { LocalStore(app).loadHomeBars()[tv.host]?.alwaysUseHomeBar == false }
        tapDescription("Back")
        tap("Apps")
        waitFor { vm().ui.value.installedAppIds.contains(netflix) }
        tv.received.clear()
        tap("Netflix")
    }

    @Test fun withTheSwitchOffAnAcknowledgedDirectLaunchOpensTheApp() {
        tapNetflixWithTheHomeBarSwitchOff()
        waitFor { vm().ui.value.launchStatus == "Opening Netflix." }
        assertEquals(listOf("launch $netflix"), tv.received)
        waitFor { LocalStore(app).loadHomeBars()[tv.host]?.directAcknowledged == true }
    }

    @Test fun anIgnoredDirectLaunchFallsBackToTheHomeBarAndTurnsTheSwitchOn() {
        tv.acknowledgeLaunch = false
        tapNetflixWithTheHomeBarSwitchOff()
        waitForText("Teach Netflix", 15_000)
        waitFor { tv.received.take(2) == listOf("launch $netflix", "key Click KEY_HOME") }
        assertTrue(vm().ui.value.alwaysUseHomeBar)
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
