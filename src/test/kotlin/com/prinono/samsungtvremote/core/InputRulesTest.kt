/*
 * Unit tests for pure input rules in core. They cover: how holds are tracked across several
 * sources, the stick's separate start and release thresholds, gamepad key mapping, IPv4 host
 * parsing and subnet listing, MAC forms and magic packets, Home-bar timing limits, and image
 * scaling.
 */
package com.prinono.samsungtvremote.core

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hold, stick, mapping and address rules that keys, game mode and connecting rest on. */
class InputRulesTest {
    @Test fun holdStartsOnFirstSourceAndStopsOnlyWhenTheLastLetsGo() {
        val tracker = HoldTracker()
        // The first source to press a key yields two effects. Later presses of the same key, by
        // the same or another source, yield none.
        assertEquals(2, tracker.down("pad", "KEY_UP").size)
        assertTrue(tracker.down("pad", "KEY_UP").isEmpty())
        assertTrue(tracker.down("stick", "KEY_UP").isEmpty())
        // A release from a source that never pressed the key changes nothing.
        assertTrue(tracker.up("other", "KEY_UP").isEmpty())
        assertTrue(tracker.up("pad", "KEY_UP").isEmpty())
        // StopRepeat comes out only when the last source holding the key lets go.
        assertEquals(listOf(HoldEffect.StopRepeat("KEY_UP")), tracker.up("stick", "KEY_UP"))
        tracker.down("pad", "KEY_LEFT")
        // `releaseAll` stops every held key at once and forgets it.
        assertEquals(listOf(HoldEffect.StopRepeat("KEY_LEFT")), tracker.releaseAll())
        assertFalse(tracker.isHeld("KEY_LEFT"))
    }

    @Test fun stickKeepsItsDirectionBetweenReleaseAndDeadzone() {
        val stick = StickDigitalizer()
        // Read with thresholds 0.4 and 0.22: a push of 0.3 to the right is not enough to start a
        // direction from rest.
        assertNull(stick.update(0.3f, 0f, 0.4f, 0.22f))
        // At 0.5 right and 0.5 up, equal in size, Right is returned.
        assertEquals(Direction.Right, stick.update(0.5f, -0.5f, 0.4f, 0.22f))
        // 0.3 now keeps Right, because it is still above 0.22.
        assertEquals(Direction.Right, stick.update(0.3f, 0f, 0.4f, 0.22f))
        // 0.1 is below 0.22, so the direction is released.
        assertNull(stick.update(0.1f, 0f, 0.4f, 0.22f))
        assertEquals(Direction.Up, stick.update(0.1f, -0.9f, 0.4f, 0.22f))
    }

    @Test fun userMappingOverridesDefaultsAndCentreFollowsButtonA() {
        val mapping = mapOf(KeyEvent.KEYCODE_BUTTON_A to "KEY_HOME")
        // DPAD_CENTER follows BUTTON_A, so the user's KEY_HOME mapping for A applies to it.
        assertEquals("KEY_HOME", GamepadMap.resolve(KeyEvent.KEYCODE_DPAD_CENTER, mapping))
        assertEquals("KEY_ENTER", GamepadMap.resolve(KeyEvent.KEYCODE_ENTER, emptyMap()))
        assertEquals("KEY_RIGHT", GamepadMap.resolve(KeyEvent.KEYCODE_DPAD_RIGHT, mapping))
        // A letter key has no mapping and gives null.
        assertNull(GamepadMap.resolve(KeyEvent.KEYCODE_A, emptyMap()))
    }

    @Test fun typedAddressesKeepOnlyTheIpv4Host() {
        // Surrounding spaces, the scheme, the port and the path are all stripped.
        assertEquals("192.168.1.20", Hosts.normalizeHost(" http://192.168.1.20:8001/api/v2/ "))
        assertNull(Hosts.normalizeHost("tv.local"))
        // Leading zeros in a part are refused, as are parts over 255, host names and IPv6.
        assertNull(Hosts.normalizeHost("192.168.01.20"))
        assertNull(Hosts.normalizeHost("256.1.1.1"))
        assertNull(Hosts.normalizeHost("[fe80::1]"))
        assertEquals(253, Hosts.subnetHosts("10.0.0.7").size)
        assertFalse("10.0.0.7" in Hosts.subnetHosts("10.0.0.7"))
    }

    @Test fun macAddressesInAnyCommonFormBuildTheMagicPacket() {
        // Dashed and dotted forms are accepted and come out upper-case with colons.
        assertEquals("AA:BB:CC:DD:EE:01", WolPacket.normalizeMac("aa-bb-cc-dd-ee-01"))
        assertEquals("AA:BB:CC:DD:EE:01", WolPacket.normalizeMac("aabb.ccdd.ee01"))
        assertNull(WolPacket.normalizeMac("AA:BB:CC:DD:EE"))
        val packet = WolPacket.magicPacket("AA:BB:CC:DD:EE:01")
        // 102 bytes are six sync bytes plus the MAC sixteen times (6 + 16×6). The last copy runs
        // from byte 96 to byte 101.
        assertEquals(102, packet.size)
        assertEquals(0x01.toByte(), packet[101])
        assertEquals(0xAA.toByte(), packet[96])
    }

    @Test fun homeBarTimingIsClampedAndUndoReversesArrows() {
        // The key delay is raised to at least 80 ms, and the settle time is capped at 3000 ms.
        assertEquals(80L, HomeBarMacro.coerceDelay(10))
        assertEquals(3000L, HomeBarMacro.coerceSettle(9000))
        // `opposite` gives the reverse of an arrow key. Keys without one give null.
        assertEquals("KEY_RIGHT", HomeBarMacro.opposite("KEY_LEFT"))
        assertNull(HomeBarMacro.opposite("KEY_ENTER"))
    }

    @Test fun photosAreDecodedSmallAndNeverUpscaled() {
        // For 4000x3000 and a target of 1000, the decode sample is 2. The fitted size then brings
        // the long side to exactly 1000, and 3000 to 750.
        assertEquals(2, ImageScale.sampleSize(4000, 3000, 1000))
        assertEquals(1000 to 750, ImageScale.fittedSize(4000, 3000, 1000))
        // 300x200 is already under 1000 and stays as it is, so images are never upscaled.
        assertEquals(300 to 200, ImageScale.fittedSize(300, 200, 1000))
        // A long side of 5000 gives a target of 3000.
        assertEquals(3000, ImageScale.targetLongSide(5000))
    }
}
