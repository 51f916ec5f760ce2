// Stand-in for the app's servers, which can't be had here: logistics-api.example (the transport API)
// and maps.googleapis.com (Geocoding and Directions). One local HTTPS server (okhttp3 MockWebServer)
// answers for both from the data files it is given (stubs/data by default), read at each request.
// start() also points the app at it: https.proxyHost/https.proxyPort name this server, and a trust
// store holding its certificate is set before MainActivity builds its OkHttpClient.
package stubs

import java.io.File
import java.security.KeyStore
import kotlin.math.roundToInt
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

object StubServer : Dispatcher() {
    var accounts = File("stubs/data/accounts.json")
    var places = File("stubs/data/places.json")
    private var server: MockWebServer? = null

    /** Starts the server once for this JVM and points HTTPS traffic at it. */
    fun start(): MockWebServer = server ?: run {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("logistics-api.example")
            .addSubjectAlternativeName("maps.googleapis.com")
            .build()
        val trustStore = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stub", certificate.certificate)
            trustStore.outputStream().use { store(it, "stubpass".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        MockWebServer().apply {
            val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
            useHttps(handshake.sslSocketFactory(), true)
            dispatcher = this@StubServer
            start()
            System.setProperty("https.proxyHost", hostName)
            System.setProperty("https.proxyPort", port.toString())
            server = this
        }
    }

    // Each connection is a CONNECT tunnel that is upgraded to TLS before its requests.
    override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    // Tunnelled requests carry no Host header, so they are told apart by path.
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return peek()
        val url = "https://stub${request.path}".toHttpUrl()
        val body = when (url.encodedPath) {
            "/Transport_Controller/get_transport" ->
                transport("https://stub/?${request.body.readUtf8()}".toHttpUrl()::queryParameter)
            "/maps/api/geocode/json" -> geocode(url.queryParameter("address"), url.queryParameter("key"))
            "/maps/api/directions/json" ->
                directions(url.queryParameter("origin"), url.queryParameter("destination"), url.queryParameter("key"))
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    /** The account whose permissions, account_id and reg_id all match gets its trips. */
    private fun transport(field: (String) -> String?): JSONObject {
        val all = JSONArray(accounts.readText())
        for (i in 0 until all.length()) {
            val account = all.getJSONObject(i)
            if (listOf("permissions", "account_id", "reg_id").all { account.optString(it) == field(it) }) {
                return JSONObject().put("Response", "OK").put("data", account.opt("trips") ?: "False")
            }
        }
        return JSONObject().put("Response", "Invalid user").put("data", "False")
    }

    private fun geocode(address: String?, key: String?): JSONObject {
        if (key.isNullOrEmpty()) return status("REQUEST_DENIED")
        val location = JSONObject(places.readText()).optJSONObject(address ?: "") ?: return status("ZERO_RESULTS")
        val result = JSONObject().put("geometry", JSONObject().put("location", location))
        return status("OK").put("results", JSONArray().put(result))
    }

    /** One route, its overview polyline encoding the path from origin to destination. */
    private fun directions(origin: String?, destination: String?, key: String?): JSONObject {
        if (key.isNullOrEmpty()) return status("REQUEST_DENIED")
        val path = listOf(origin, destination).map { point ->
            point?.split(",")?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 2 }
                ?: return status("INVALID_REQUEST")
        }
        val polyline = JSONObject().put("points", encode(path))
        return status("OK").put("routes", JSONArray().put(JSONObject().put("overview_polyline", polyline)))
    }

    private fun status(status: String) = JSONObject().put("status", status)

    /** The encoded polyline format: each value a zigzag-signed delta of 1e5 degrees in 5-bit chunks. */
    private fun encode(path: List<List<Double>>) = buildString {
        val last = intArrayOf(0, 0)
        for (point in path) {
            for (axis in 0..1) {
                val value = (point[axis] * 1e5).roundToInt()
                val delta = value - last[axis]
                last[axis] = value
                var chunks = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (chunks >= 0x20) {
                    append(((0x20 or (chunks and 0x1F)) + 63).toChar())
                    chunks = chunks shr 5
                }
                append((chunks + 63).toChar())
            }
        }
    }
}
