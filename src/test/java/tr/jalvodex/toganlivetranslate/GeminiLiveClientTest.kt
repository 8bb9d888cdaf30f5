/*
 * Runs GeminiLiveClient against a StandInServer. It checks that the setup falls back to a version
 * without the transcription fields, either when an error names them or when the first setup gets
 * no answer, and that after a close or a goAway the client reconnects using the newest resumption
 * handle. The listener records events as strings, and the waits step the main looper because the
 * client posts its timers and reconnects there.
 */
package tr.jalvodex.toganlivetranslate

import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.jalvodex.toganlivetranslate.standin.StandInServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GeminiLiveClientTest {
    private val standIn = StandInServer().start()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * The tests use a fixed key "anahtar", target "en" and echo off.
     */
    private val client = GeminiLiveClient("anahtar", GeminiLiveClient.CredentialType.API_KEY, "en", false, object : GeminiLiveClient.Listener {
        override fun onConnecting() { events.add("connecting") }
        override fun onReady() { events.add("ready") }
        override fun onSourceText(text: String) {}
        override fun onTranslationText(text: String) {}
        override fun onAudio(bytes: ByteArray) {}
        override fun onSegmentBoundary() {}
        override fun onInterrupted() {}
        override fun onLog(message: String) { events.add("log: $message") }
        override fun onError(message: String) { events.add("error: $message") }
        override fun onClosed(message: String) {}
    })

    /**
     * Closes both after each test so no connection carries over into the next one.
     */
    @After
    fun stop() {
        client.close()
        standIn.close()
    }

    private fun readyCount() = events.count { it == "ready" }

    /** Moves the main looper's clock on until the reconnect that OkHttp's thread posts has started. */
    private fun waitForReconnect(count: Int) = waitUntil("reconnect $count", { events }) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        events.count { it.contains("Oturum kaldığı yerden yenileniyor") } == count
    }

    /**
     * Counts as present only when both transcription fields are in the setup.
     */
    private fun JSONObject.hasTranscription() = has("inputAudioTranscription") && has("outputAudioTranscription")

    @Test
    fun anErrorNamingTheTranscriptionFieldsFallsBackToTheSchemaWithoutThem() {
        // Answers the setup that has the fields with an error naming inputAudioTranscription, and
        // answers only the setup without them with ready.
        standIn.onSetup = { setup, socket ->
            if (setup.hasTranscription()) {
                socket.send("""{"error":{"message":"Invalid JSON payload received. Unknown name \"inputAudioTranscription\" at 'setup'"}}""")
            } else {
                standIn.ready(socket)
            }
        }
        client.connect()
        waitUntil("the fallback session") { readyCount() == 1 }
        assertEquals(listOf(true, false), standIn.setups.map { it.hasTranscription() })
        assertFalse(events.any { it.startsWith("error") })
    }

    @Test
    fun aSetupLeftUnansweredFallsBackAfterTheTimeout() {
        // The first setup gets no answer at all; only the fallback setup is answered.
        standIn.onSetup = { setup, socket -> if (!setup.hasTranscription()) standIn.ready(socket) }
        client.connect()
        waitUntil("the first setup") { standIn.setups.size == 1 }
        // Moves the main looper's clock on by 30 s, which has to cover the client's wait for a
        // setup answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil("the fallback session") { readyCount() == 1 }
        assertEquals(listOf(true, false), standIn.setups.map { it.hasTranscription() })
    }

    @Test
    fun aCloseAndAGoAwayReconnectWithTheStoredResumptionHandle() {
        client.connect()
        waitUntil("the session") { readyCount() == 1 }
        // The first setup's sessionResumption has no handle.
        assertFalse(standIn.setups[0].getJSONObject("sessionResumption").has("handle"))

        // Taken before the close, because the resumed setup has to send the handle that was
        // current when the connection dropped.
        var handle = standIn.lastHandle
        standIn.sockets.last().close(1001, "Sunucu yeniden başlıyor")
        waitForReconnect(1)
        waitUntil("the resumed session") { readyCount() == 2 }
        assertEquals(handle, standIn.setups[1].getJSONObject("sessionResumption").getString("handle"))

        handle = standIn.lastHandle
        standIn.sockets.last().send("""{"goAway":{"timeLeft":"10s"}}""")
        waitForReconnect(2)
        // The goAway is logged exactly once, including its timeLeft.
        assertEquals(1, events.count { it == "log: Gemini bağlantıyı yeniliyor • kalan 10s…" })
        waitUntil("the renewed session") { readyCount() == 3 }
        // After the goAway, the client again sends the newest handle, not the one from the first
        // resume.
        assertEquals(handle, standIn.setups[2].getJSONObject("sessionResumption").getString("handle"))
    }
}
