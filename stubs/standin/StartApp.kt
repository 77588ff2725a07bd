/*
 * Starts the app for a run on this machine: the stand-in TV and update server come up, the app is
 * pointed at them, and MainActivity starts under Robolectric. It prints the first screen's text,
 * then waits -Dstandin.seconds (default 0) with the stand-ins up before it stops. See README.md.
 */
package standin

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prinono.samsungtvremote.MainActivity
import com.prinono.samsungtvremote.data.LocalStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StandInTv().use { tv ->
            StandInUpdateServer().use { updates ->
                updates.trustInThisJvm()
                StandInNet.pointAppAt(ApplicationProvider.getApplicationContext(), tv.address)
                LocalStore(ApplicationProvider.getApplicationContext()).updateManifestUrl = updates.url("/manifest.json")
                ActivityScenario.launch(MainActivity::class.java).use {
                    println("Stand-in TV at ${tv.host}; updates at ${updates.url("/manifest.json")}")
                    println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
                    Thread.sleep(1000L * (System.getProperty("standin.seconds") ?: "0").toLong())
                }
            }
        }
    }
}
