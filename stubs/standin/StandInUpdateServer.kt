/*
 * Stand-in update server for runs and tests (the real release host is not part of this project):
 * serves /manifest.json and /app.apk over https on this machine, with a freshly made certificate
 * that [trustInThisJvm] adds to the JVM's trust store, so the app's own https client accepts it.
 */
package standin

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class StandInUpdateServer(private val apk: ByteArray = ByteArray(64 * 1024) { (it % 251).toByte() }) : AutoCloseable {
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    @Volatile var versionCode = 99
    /** The hash the manifest announces; the APK's real SHA-256 unless a run changes it. */
    @Volatile var announcedSha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/manifest.json" -> MockResponse.Builder().body(
                    JSONObject().put("versionCode", versionCode).put("versionName", "9.9.$versionCode")
                        .put("apkUrl", url("/app.apk")).put("notes", "Stand-in release").put("sha256", announcedSha256).toString(),
                ).build()
                "/app.apk" -> MockResponse.Builder().body(Buffer().write(apk)).build()
                else -> MockResponse.Builder().code(404).build()
            }
        }
        server.start()
    }

    fun url(path: String) = "https://localhost:${server.port}$path"

    /** Writes a trust store holding this server's certificate and makes it the JVM's default. */
    fun trustInThisJvm() {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("standin", cert.certificate)
        val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "standin".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "standin")
    }

    override fun close() = server.close()
}
