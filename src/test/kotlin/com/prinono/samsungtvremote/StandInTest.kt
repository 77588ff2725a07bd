package com.prinono.samsungtvremote

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import standin.StandInNet
import standin.StandInTv

/** Starts the stand-in TV, points the app at this machine and starts MainActivity. */
abstract class StandInTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var tv: StandInTv
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startStandIns() {
        // Lifecycle keeps one view-model factory per process, holding the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps its roots per process too, built from an earlier test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        tv = StandInTv()
        StandInNet.pointAppAt(app, tv.address)
        beforeStart()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    open fun beforeStart() {}

    /** Stops the app, runs [whileStopped], and starts it again. */
    fun restart(whileStopped: () -> Unit = {}) {
        scenario.close()
        whileStopped()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun stopStandIns() {
        scenario.close()
        tv.close()
    }

    fun vm(): RemoteViewModel {
        lateinit var model: RemoteViewModel
        scenario.onActivity { model = ViewModelProvider(it)[RemoteViewModel::class.java] }
        return model
    }

    /** Waits in real time; Robolectric's main-looper clock is moved on by the same amount. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        var last = System.nanoTime()
        compose.waitUntil(timeoutMs) {
            val now = System.nanoTime()
            ShadowLooper.idleMainLooper((now - last) / 1_000_000, TimeUnit.MILLISECONDS)
            last = now
            condition()
        }
    }

    /** Lets [ms] of real and main-looper time pass. */
    fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitFor(ms + 5_000) { System.currentTimeMillis() >= end }
    }

    fun waitForText(text: String, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String, index: Int = 0) = tap(compose.onAllNodesWithText(text)[index])

    fun tapDescription(description: String, index: Int = 0) =
        tap(compose.onAllNodesWithContentDescription(description)[index])

    private fun tap(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Connects by typed address and waits until the stand-in has paired. */
    fun connectByIp(waitConnected: Boolean = true) {
        compose.onNodeWithText("TV IP address").performTextInput(tv.host)
        tap("Connect")
        if (!waitConnected) return
        waitForText("Connected")
        // Taps made while the app list and device info still arrive can be cut short by recomposition.
        waitFor { vm().ui.value.let { it.appsLoaded && it.saved.single().mac != null } }
        pause(300)
    }
}
