/*
 * Runs the update flow against a StandInUpdateServer whose manifest URL is stored in
 * `beforeStart`, before the activity launches. One test covers a checked download that waits for
 * install permission and then opens the package installer. The others cover a download discarded
 * for a checksum mismatch and a manual check that reports the current version is the latest.
 */
package com.prinono.samsungtvremote

import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prinono.samsungtvremote.data.LocalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.StandInUpdateServer

@RunWith(AndroidJUnit4::class)
class UpdateTest : StandInTest() {
    private val updates = StandInUpdateServer()

    override fun beforeStart() {
        // The server is trusted and its URL stored before launch, since the app may check for
        // updates as soon as it starts.
        updates.trustInThisJvm()
        LocalStore(app).updateManifestUrl = updates.url("/manifest.json")
    }

    @After fun stopUpdates() = updates.close()

    @Test fun verifiedDownloadWaitsForInstallPermissionThenGoesToTheInstaller() {
        waitForText("Update available")
        tap("Update")
        waitForText("Allow Installs From This Source")
        tap("Allow")
        // Allow must open the system screen for installing from unknown sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Permission is granted first, then the activity goes back through STARTED to RESUMED.
        // Only then is the installer intent below expected.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun downloadThatFailsItsChecksumIsDiscarded() {
        updates.announcedSha256 = "0".repeat(64)
        // Resetting `lastUpdateCheck` makes the relaunched app check again, this time against the
        // announced checksum.
        restart { LocalStore(app).lastUpdateCheck = 0 }
        waitForText("Update available")
        tap("Update")
        waitForText("didn't match its checksum")
        assertFalse(vm().ui.value.updateNeedsPermission)
    }

    @Test fun manualCheckWhenUpToDateSaysSo() {
        // Version code 1 is expected to be no newer than the installed app.
        updates.versionCode = 1
        // Checked just now, so no automatic check is running when the button is tapped.
        restart { LocalStore(app).lastUpdateCheck = System.currentTimeMillis() }
        tap("Settings & help")
        tap("Check for updates now")
        waitForText("You're on the latest version")
    }
}
