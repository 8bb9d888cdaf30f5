/*
 * Stand-in for the servers that the app reaches and that can't be had here: the Gemini Live API's
 * WebSocket (generativelanguage.googleapis.com), the app's token endpoint (service.example) and its
 * update endpoint (updates.example). One MockWebServer on 127.0.0.1 serves them all as an HTTPS
 * tunnelling proxy: start() points this JVM's https proxy at it and makes its certificate trusted,
 * so the app's own code reaches it with no change.
 *
 * The live session answers a setup with setupComplete and a new resumption handle; for each audio
 * chunk it sends transcriptions made from the chunks' levels and the chunk itself resampled to
 * 24 kHz as the translated speech, and turnComplete at the end of each burst (silence after speech,
 * or a second of it). Any non-blank key is accepted; an access_token only when this server minted
 * it for an ID token that StandInCredentialProvider signed.
 */
package tr.jalvodex.toganlivetranslate.standin

import okhttp3.Protocol
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt

class StandInServer : Closeable {
    private val server = MockWebServer()
    private val mintedTokens = ConcurrentHashMap.newKeySet<String>()

    /** Every setup received and every live socket opened, in order. */
    val setups = CopyOnWriteArrayList<JSONObject>()
    val sockets = CopyOnWriteArrayList<WebSocket>()
    @Volatile var lastHandle = ""

    /** How a setup is answered; by default the session becomes ready. */
    @Volatile var onSetup: (JSONObject, WebSocket) -> Unit = { _, socket -> ready(socket) }

    /** The release that the update endpoint serves; null makes it fail. */
    @Volatile var release: JSONObject? = null

    fun start(): StandInServer {
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().signedBy(root)
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
            .build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate).build().sslSocketFactory(), true)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)

        val trustStore = File.createTempFile("standin", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("standin-root", root.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        return this
    }

    override fun close() {
        listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "https.proxyHost", "https.proxyPort")
            .forEach { System.clearProperty(it) }
        server.shutdown()
    }

    fun ready(socket: WebSocket) {
        lastHandle = UUID.randomUUID().toString()
        socket.send(JSONObject().put("setupComplete", JSONObject()).toString())
        socket.send(JSONObject().put("sessionResumptionUpdate", JSONObject().put("newHandle", lastHandle).put("resumable", true)).toString())
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        val url = request.requestUrl!!
        return when (request.getHeader("Host")?.substringBefore(':')) {
            "generativelanguage.googleapis.com" -> {
                val key = url.queryParameter("key")
                val token = url.queryParameter("access_token")
                if (!key.isNullOrBlank() || (token != null && token in mintedTokens)) {
                    MockResponse().withWebSocketUpgrade(LiveSession())
                } else {
                    MockResponse().setResponseCode(403).setBody("Erişim reddedildi: geçersiz kimlik bilgisi")
                }
            }
            "service.example" -> if (url.encodedPath == "/api/live-token.php" && request.method == "POST") mint(request) else MockResponse().setResponseCode(404)
            "updates.example" -> release?.let { MockResponse().setBody(it.toString()) } ?: MockResponse().setResponseCode(503)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun mint(request: RecordedRequest): MockResponse {
        val idToken = runCatching { JSONObject(request.body.readUtf8()).getString("id_token") }.getOrNull()
        if (idToken == null || StandInCredentialProvider.verify(idToken) == null) {
            return MockResponse().setResponseCode(401).setBody("""{"error":"ID token geçersiz"}""")
        }
        val token = "ephemeral-" + UUID.randomUUID()
        mintedTokens.add(token)
        return MockResponse().setBody(JSONObject().put("token", token).toString())
    }

    private inner class LiveSession : WebSocketListener() {
        private val levels = mutableListOf<Int>()

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val setup = message.optJSONObject("setup")
            if (setup != null) {
                setups.add(setup)
                onSetup(setup, webSocket)
                return
            }
            val data = message.optJSONObject("realtimeInput")?.optJSONObject("audio")?.optString("data") ?: return
            val pcm = Base64.getDecoder().decode(data)
            val samples = ShortArray(pcm.size / 2) { ((pcm[2 * it].toInt() and 0xFF) or (pcm[2 * it + 1].toInt() shl 8)).toShort() }
            val level = (sqrt(samples.sumOf { (it / 32768.0) * (it / 32768.0) } / maxOf(1, samples.size)) * 800).toInt().coerceIn(0, 100)
            if (level > 0) {
                levels.add(level)
                val speech = ByteArray(samples.size * 3) // 16 kHz to 24 kHz: three output samples for every two
                for (i in 0 until samples.size * 3 / 2) {
                    val sample = samples[i * 2 / 3].toInt()
                    speech[2 * i] = sample.toByte()
                    speech[2 * i + 1] = (sample shr 8).toByte()
                }
                val words = levels.joinToString(" ")
                val part = JSONObject().put("inlineData", JSONObject().put("mimeType", "audio/pcm;rate=24000").put("data", Base64.getEncoder().encodeToString(speech)))
                webSocket.send(JSONObject().put("serverContent", JSONObject()
                    .put("inputTranscription", JSONObject().put("text", "ses $words"))
                    .put("outputTranscription", JSONObject().put("text", "çeviri $words"))
                    .put("modelTurn", JSONObject().put("parts", JSONArray().put(part)))).toString())
            }
            if (levels.isNotEmpty() && (level == 0 || levels.size >= 10)) {
                levels.clear()
                webSocket.send(JSONObject().put("serverContent", JSONObject().put("turnComplete", true)).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }
    }

    companion object {
        private const val PASSWORD = "standin"
        private val HOSTS = listOf("generativelanguage.googleapis.com", "service.example", "updates.example", "translate.service.example")
    }
}
