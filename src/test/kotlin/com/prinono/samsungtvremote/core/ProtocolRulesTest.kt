/*
 * Checks pure parsing and encoding rules in core against literal JSON, SSDP and XML samples. They
 * cover the remote-control socket URL, replies to connect, app-list and launch events, and text
 * frames. They also cover REST app answers, update manifests with their SHA-256 check, and the
 * codecs that store TVs, settings, Home-bar profiles, app libraries and mappings.
 */
package com.prinono.samsungtvremote.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Wire-format, reply and stored-data rules that pairing, apps, updates and restarts rest on. */
@RunWith(AndroidJUnit4::class)
class ProtocolRulesTest {
    @Test fun socketAddressPicksPortBySchemeAndEncodesTheToken() {
        // `true` selects wss and port 8002. The token is URL-encoded, with space becoming + and +
        // becoming %2B.
        val url = SamsungProtocol.websocketUrl("10.0.0.5", true, "a b+c")
        assertTrue(url.startsWith("wss://10.0.0.5:8002/api/v2/channels/samsung.remote.control?name="))
        assertTrue(url.endsWith("&token=a+b%2Bc"))
        // A blank token leaves the token parameter out entirely.
        assertFalse(SamsungProtocol.websocketUrl("10.0.0.5", false, " ").contains("token"))
    }

    @Test fun launchRepliesAreMatchedToTheirApp() {
        // A launch reply naming the same app gives true. One naming another app, or an unrelated
        // event, gives null. A result of "false" or an ms.error gives false.
        assertEquals(true, SamsungProtocol.parseLaunchReply("""{"event":"ed.apps.launch","data":{"appId":"X"}}""", "X"))
        assertNull(SamsungProtocol.parseLaunchReply("""{"event":"ed.apps.launch","data":{"appId":"Y"}}""", "X"))
        assertEquals(false, SamsungProtocol.parseLaunchReply("""{"event":"ed.apps.launch","data":{"appId":"X","result":"false"}}""", "X"))
        assertEquals(false, SamsungProtocol.parseLaunchReply("""{"event":"ms.error"}""", "X"))
        assertNull(SamsungProtocol.parseLaunchReply("""{"event":"ms.channel.connect"}""", "X"))
    }

    @Test fun tokensAppsAndDeviceInfoAreReadFromNestedReplies() {
        // The token sits two data levels down in ms.channel.connect.
        assertEquals("t1", SamsungProtocol.parseIncoming("""{"event":"ms.channel.connect","data":{"data":{"token":"t1"}}}""")?.token)
        // Entries without an appId and non-object entries are dropped, leaving only app 1.
        val apps = SamsungProtocol.parseIncoming("""{"event":"ed.installedApp.get","data":{"data":[{"appId":"1","name":"A"},{"name":"no id"},5]}}""")?.apps
        assertEquals(listOf(TvApp("1", "A", null)), apps)
        // Any other event gives null apps, not an empty list.
        assertNull(SamsungProtocol.parseIncoming("""{"event":"other","data":{"data":[]}}""")?.apps)
        val info = SamsungProtocol.parseDeviceInfo("""{"device":{"modelName":"Q","wifiMac":"aa:bb:cc:dd:ee:01"},"name":"TV"}""")
        // The name comes from the top level, and the MAC is upper-cased.
        assertEquals(DeviceInfo("TV", "Q", "AA:BB:CC:DD:EE:01"), info)
    }

    @Test fun textIsSentAsBase64ThenEndThenOptionalEnter() {
        val frames = SamsungProtocol.textSequence("hé", pressEnter = true)
        // There are three frames: the Base64 text, the end marker, then Enter because `pressEnter`
        // is true.
        assertEquals(3, frames.size)
        assertEquals("aMOp", JSONObject(frames[0]).getJSONObject("params").getString("Cmd"))
        assertTrue(frames[2].contains("KEY_ENTER"))
    }

    @Test fun restAppAnswersThatReportErrorsAreNotApps() {
        // A numeric error code or a status field marks an answer as an error. An empty object is
        // still a valid app, built from the given id and name.
        assertNull(AppLists.parseRestApplication("""{"code":404}""", "1", "A"))
        assertNull(AppLists.parseRestApplication("""{"status":"not_found"}""", "1", "A"))
        assertEquals(TvApp("1", "A", null), AppLists.parseRestApplication("{}", "1", "A"))
    }

    @Test fun updateManifestsNeedHttpsAndAWellFormedHash() {
        // The hash is written as 32 upper-case pairs joined by colons: 31 "AB:" followed by a
        // final "AB".
        val good = """{"versionCode":13,"versionName":"1.3","apkUrl":"https://h/a.apk","sha256":"${"AB:".repeat(31)}AB"}"""
        // Parsing removes the colons and lower-cases the hash to 64 hex digits.
        assertEquals("ab".repeat(32), UpdateManifests.parse(good)?.sha256)
        // A plain http APK URL is refused.
        assertNull(UpdateManifests.parse(good.replace("https:", "http:")))
        // Dropping the last pair leaves 31 bytes, which is refused.
        assertNull(UpdateManifests.parse(good.replace("AB\"}", "\"}")))
        // A manifest without `versionCode` or `sha256` is refused.
        assertNull(UpdateManifests.parse("""{"versionName":"1.3","apkUrl":"https://h/a.apk"}"""))
        val file = File.createTempFile("apk", null).apply { writeText("abc") }
        assertTrue(UpdateManifests.sha256Matches(file, "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"))
        assertFalse(UpdateManifests.sha256Matches(file, "0".repeat(64)))
    }

    @Test fun storedDataSurvivesARoundTripAndMissingFieldsTakeDefaults() {
        // Every SavedTv field is filled, so the round trip checks each one.
        val tvs = listOf(SavedTv("id", "TV", "10.0.0.5", "AA:BB:CC:DD:EE:01", "tok", true, "Q", true))
        assertEquals(tvs, TvCodec.decode(TvCodec.encode(tvs)))
        val settings = AppSettings(darkTheme = false, repeatDelayMs = 300, backgroundSourceUri = "content://x")
        assertEquals(settings, SettingsCodec.decode(SettingsCodec.encode(settings)))
        // Unreadable input decodes to default settings instead of failing.
        assertEquals(AppSettings(), SettingsCodec.decode("not json"))
        val profiles = mapOf("10.0.0.5" to HomeBarProfile(paths = mapOf("1" to HomePath(listOf("KEY_RIGHT"), true)), keyDelayMs = 300))
        assertEquals(profiles, HomeBarCodec.decode(HomeBarCodec.encode(profiles)))
        val libraries = mapOf("10.0.0.5" to AppLibrary(listOf(TvApp("c", "C", null)), setOf("h"), listOf("c", "1")))
        assertEquals(libraries, AppLibraryCodec.decode(AppLibraryCodec.encode(libraries)))
        assertEquals(mapOf(96 to "KEY_HOME"), MappingCodec.decode(MappingCodec.encode(mapOf(96 to "KEY_HOME"))).filterKeys { it == 96 })
    }

    @Test fun ssdpHeadersAndDescriptionsAreRead() {
        // The header names become lower-case map keys.
        val headers = DiscoveryParse.parseSsdp("HTTP/1.1 200 OK\r\nLOCATION: http://10.0.0.5:7676/dmr\r\n:bad\r\n")
        assertEquals("http://10.0.0.5:7676/dmr", headers["location"])
        // `locationHost` takes the host, without the port, out of the LOCATION URL.
        assertEquals("10.0.0.5", DiscoveryParse.locationHost(headers.getValue("location")))
        // XML entities in `friendlyName` are decoded.
        assertEquals("A & B", DiscoveryParse.parseDescription("<friendlyName>A &amp; B</friendlyName>").friendlyName)
    }
}
