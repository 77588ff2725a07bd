package com.prinono.samsungtvremote

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import standin.StandInNet
import standin.StandInTv

/** Starts the stand-in TV, points the app at this machine and starts MainActivity. */
abstract class StandInTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var tv: StandInTv
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startStandIns() {
        tv = StandInTv()
        StandInNet.pointAppAt(app, tv.address)
        beforeStart()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    open fun beforeStart() {}

    @After fun stopStandIns() {
        scenario.close()
        tv.close()
    }

    fun vm(): RemoteViewModel {
        lateinit var model: RemoteViewModel
        scenario.onActivity { model = androidx.lifecycle.ViewModelProvider(it)[RemoteViewModel::class.java] }
        return model
    }

    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs, condition)

    fun waitForText(text: String, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** Connects by typed address and waits until the stand-in has paired. */
    fun connectByIp() {
        compose.onNodeWithText("TV IP address").performTextInput(tv.host)
        tap("Connect")
        waitForText("Connected")
    }
}
