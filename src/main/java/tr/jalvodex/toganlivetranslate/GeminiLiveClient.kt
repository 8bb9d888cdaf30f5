/*
 * Runs a streaming translation session over a WebSocket. connect() builds an authenticated URL,
 * each attempt sends a setup JSON once the socket opens, and incoming JSON frames are turned into
 * listener callbacks for source text, translated text, audio chunks, segment boundaries and
 * interruptions. Every attempt takes a new id that its socket listener captures, so events from
 * replaced sockets are dropped. A main-looper timer waits for setupComplete. If the
 * transcription-enabled setup gets no answer or is rejected, it retries with a setup that has no
 * transcription fields. Unexpected closes and failures reconnect with exponential backoff and
 * reuse the latest session resumption handle.
 */
package tr.jalvodex.toganlivetranslate

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * credentialType chooses both the endpoint and the query parameter that carries the credential;
 * targetLanguageCode and echoTargetLanguage go into the setup's translationConfig unchanged.
 */
class GeminiLiveClient(
    private val credential: String,
    private val credentialType: CredentialType,
    private val targetLanguageCode: String,
    private val echoTargetLanguage: Boolean,
    private val listener: Listener
) {
    companion object {
        const val MODEL = "gemini-3.5-live-translate-preview"

        private const val API_KEY_ENDPOINT =
            "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
        private const val EPHEMERAL_ENDPOINT =
            "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContentConstrained"

        /**
         * Time allowed per attempt to reach setupComplete, counted from just before the socket is
         * created; this is separate from OkHttp's own 15-second connect timeout.
         */
        private const val CONNECT_TIMEOUT_MS = 30_000L
    }

    enum class CredentialType {
        API_KEY,
        EPHEMERAL_TOKEN
    }

    interface Listener {
        fun onConnecting()
        fun onReady()
        fun onSourceText(text: String)
        fun onTranslationText(text: String)
        fun onAudio(bytes: ByteArray)
        fun onSegmentBoundary()
        fun onInterrupted()
        fun onLog(message: String)
        fun onError(message: String)
        fun onClosed(message: String)
    }

    private enum class SetupSchema {
        RUNTIME_HYBRID,
        TRANSLATION_ONLY
    }

    /**
     * Pings every 20 seconds keep the socket alive, and a read timeout of 0 turns off OkHttp's
     * read deadline, so silent stretches between speech do not end the connection.
     */
    private val httpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Timeout and reconnect runnables are posted here and run on the main thread, while WebSocket
     * callbacks arrive on OkHttp's threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * ready becomes true only on setupComplete and gates sendAudio; opened lets the timeout tell a
     * silent server from an unreachable one; manuallyClosed stops callbacks and reconnects after
     * close().
     */
    private val ready = AtomicBoolean(false)
    private val opened = AtomicBoolean(false)
    private val manuallyClosed = AtomicBoolean(false)

    private var socket: WebSocket? = null
    private var timeoutRunnable: Runnable? = null
    private var reconnectRunnable: Runnable? = null
    /**
     * Bumped by every startAttempt and by close(); each socket listener compares its captured copy
     * with this and ignores events once they differ.
     */
    @Volatile private var attemptId = 0
    /**
     * Counts consecutive reconnects; it is reset to 0 on setupComplete, and scheduleReconnect
     * reports an error once it passes 8.
     */
    private var reconnectCount = 0
    /**
     * Latest resumption handle from the server; while it is blank, the setup sends an empty
     * sessionResumption object.
     */
    private var sessionHandle = ""
    /**
     * Schema of the current attempt; reconnects reuse it, so after a fallback to TRANSLATION_ONLY
     * later attempts stay on that schema.
     */
    private var schema = SetupSchema.RUNTIME_HYBRID

    /**
     * A blank credential reports an error and opens nothing; otherwise every connect starts with
     * the transcription-enabled schema.
     */
    fun connect() {
        if (credential.isBlank()) {
            listener.onError("Gemini API anahtarı boş.")
            return
        }
        manuallyClosed.set(false)
        listener.onConnecting()
        startAttempt(SetupSchema.RUNTIME_HYBRID, "Live Translate bağlantısı başlatılıyor")
    }

    @Synchronized private fun startAttempt(nextSchema: SetupSchema, reason: String) {
        cancelTimeout()
        ready.set(false)
        opened.set(false)
        schema = nextSchema
        // attemptId is bumped before the old socket is cancelled, so the old listener's resulting
        // onFailure sees a stale id and does not schedule a reconnect.
        attemptId += 1
        val currentAttempt = attemptId
        socket?.cancel()
        socket = null
        listener.onLog("$reason • şema: ${schemaLabel(nextSchema)}")

        // The credential is trimmed and URL-encoded because it travels in the query string.
        val encoded = URLEncoder.encode(credential.trim(), "UTF-8")
        val endpoint = if (credentialType == CredentialType.API_KEY) API_KEY_ENDPOINT else EPHEMERAL_ENDPOINT
        val paramName = if (credentialType == CredentialType.API_KEY) "key" else "access_token"
        val request = Request.Builder().url("$endpoint?$paramName=$encoded").build()

        // The timer is armed before the socket is created, so it covers the handshake as well as
        // the wait for setupComplete.
        scheduleTimeout(currentAttempt)
        socket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (currentAttempt != attemptId || manuallyClosed.get()) return
                opened.set(true)
                listener.onLog("WebSocket açıldı (HTTP ${response.code}). Setup gönderiliyor…")
                val setupMessage = buildSetupMessage(nextSchema)
                listener.onLog("Setup: ${schemaLabel(nextSchema)}")
                // send returns false when the message cannot be queued; this path cancels the
                // timer and reports an error without reconnecting.
                if (!webSocket.send(setupMessage.toString())) {
                    cancelTimeout()
                    listener.onError("Gemini setup mesajı gönderilemedi.")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (currentAttempt != attemptId || manuallyClosed.get()) return
                handleMessage(text, currentAttempt)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (currentAttempt != attemptId || manuallyClosed.get()) return
                handleMessage(bytes.utf8(), currentAttempt)
            }

            // This handler does not check manuallyClosed, so a close started by the server is
            // still answered with the same code after close().
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (currentAttempt != attemptId) return
                opened.set(false)
                ready.set(false)
                webSocket.close(code, reason)
            }

            // A close started by the server, including one that follows goAway, ends in a
            // reconnect that carries the stored session handle.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (currentAttempt != attemptId || manuallyClosed.get()) return
                cancelTimeout()
                opened.set(false)
                ready.set(false)
                val message = reason.ifBlank { "Bağlantı kapandı (kod: $code)" }
                scheduleReconnect(message)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (currentAttempt != attemptId || manuallyClosed.get()) return
                cancelTimeout()
                opened.set(false)
                ready.set(false)
                // Reading the error body can throw; an empty string is used instead so the detail
                // can still be built.
                val responseBody = try {
                    response?.body?.string().orEmpty()
                } catch (_: Throwable) {
                    ""
                }
                // For example, a 403 response with a body gives "HTTP 403 • " plus the first 300
                // body characters; with no response, the exception message or class name is used.
                val detail = buildString {
                    if (response != null) append("HTTP ${response.code}")
                    if (responseBody.isNotBlank()) append(" • ${responseBody.take(300)}")
                    if (isEmpty()) append(t.message ?: t.javaClass.simpleName)
                }
                scheduleReconnect("Gemini bağlantı hatası: $detail")
            }
        })
    }

    private fun scheduleTimeout(currentAttempt: Int) {
        val runnable = Runnable {
            if (currentAttempt != attemptId || ready.get() || manuallyClosed.get()) return@Runnable
            // A socket that opened but got no setupComplete under the hybrid schema gets one retry
            // without transcription fields instead of an error.
            if (opened.get() && schema == SetupSchema.RUNTIME_HYBRID) {
                listener.onLog("Transkripsiyonlu setup onaylanmadı. Metinsiz sesli çeviri şeması otomatik deneniyor…")
                startAttempt(SetupSchema.TRANSLATION_ONLY, "API çalışma zamanı uyumluluk geçişi")
                return@Runnable
            }
            // In the other cases the attempt is abandoned: the socket is cancelled, an error is
            // reported, and no reconnect is scheduled.
            socket?.cancel()
            socket = null
            val detail = if (opened.get()) {
                "WebSocket açıldı ancak Gemini setupComplete göndermedi. Model erişimini veya API anahtarını kontrol et."
            } else {
                "Gemini WebSocket bağlantısı kurulamadı. İnternet, VPN, özel DNS veya API erişimini kontrol et."
            }
            listener.onError(detail)
        }
        timeoutRunnable = runnable
        mainHandler.postDelayed(runnable, CONNECT_TIMEOUT_MS)
    }

    /**
     * Audio is labelled as 16 kHz PCM. Chunks are dropped silently before setupComplete or when
     * empty, and NO_WRAP keeps the base64 free of line breaks inside the JSON string.
     */
    fun sendAudio(pcm16: ByteArray) {
        if (!ready.get() || pcm16.isEmpty()) return
        val message = JSONObject().put(
            "realtimeInput",
            JSONObject().put(
                "audio",
                JSONObject()
                    .put("data", Base64.encodeToString(pcm16, Base64.NO_WRAP))
                    .put("mimeType", "audio/pcm;rate=16000")
            )
        )
        socket?.send(message.toString())
    }

    fun close() {
        manuallyClosed.set(true)
        cancelTimeout()
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        opened.set(false)
        ready.set(false)
        // Bumping attemptId makes every callback from the socket being closed stale.
        attemptId += 1
        socket?.close(1000, "Kullanıcı oturumu durdurdu")
        socket = null
        // This makes close() final for this instance: the dispatcher's executor, which OkHttp uses
        // for new calls, is shut down.
        httpClient.dispatcher.executorService.shutdown()
    }

    /**
     * Besides the translation settings, the setup always requests context-window compression
     * (trigger at 25,600 tokens, sliding window to 12,800) and session resumption, adding the
     * handle only when one is stored.
     */
    private fun buildSetupMessage(selectedSchema: SetupSchema): JSONObject {
        val translationConfig = JSONObject()
            .put("targetLanguageCode", targetLanguageCode)
            .put("echoTargetLanguage", echoTargetLanguage)

        val generationConfig = JSONObject()
            .put("responseModalities", JSONArray().put("AUDIO"))
            .put("translationConfig", translationConfig)

        // Uzun oturumlar için bağlam sıkıştırma ve oturum devam anahtarı
        val setup = JSONObject()
            .put("model", "models/$MODEL")
            .put("generationConfig", generationConfig)
            .put(
                "contextWindowCompression",
                JSONObject()
                    .put("triggerTokens", 25_600)
                    .put("slidingWindow", JSONObject().put("targetTokens", 12_800))
            )
            .put(
                "sessionResumption",
                if (sessionHandle.isBlank()) JSONObject() else JSONObject().put("handle", sessionHandle)
            )

        // Only the hybrid schema adds the two empty transcription objects; a server rejecting
        // these fields is what triggers the fallback.
        if (selectedSchema == SetupSchema.RUNTIME_HYBRID) {
            setup.put("inputAudioTranscription", JSONObject())
            setup.put("outputAudioTranscription", JSONObject())
        }

        listener.onLog("Model: $MODEL • Hedef: $targetLanguageCode • ${schemaLabel(selectedSchema)}")
        return JSONObject().put("setup", setup)
    }

    /**
     * Message kinds are checked in a fixed order: setupComplete, goAway and error each return
     * early, a resumption update falls through, and only then is serverContent read.
     */
    private fun handleMessage(text: String, currentAttempt: Int) {
        try {
            val root = parseRootObject(text)
            if (root == null) {
                listener.onLog("Gemini mesajı JSON nesnesi değil.")
                return
            }

            if (root.has("setupComplete")) {
                cancelTimeout()
                ready.set(true)
                // Resetting the count here means backoff starts again at 500 ms after any
                // successful setup.
                reconnectCount = 0
                listener.onLog("Gemini setupComplete alındı; oturum hazır.")
                if (schema == SetupSchema.TRANSLATION_ONLY) {
                    listener.onLog("Sesli çeviri aktif. Bu API çalışma zamanında kaynak/hedef metin transkripsiyonu kapalı çalışıyor.")
                }
                listener.onReady()
                return
            }

            // The handle is stored whenever it is non-blank, even when resumable is false; only
            // the log line depends on resumable.
            root.optJSONObject("sessionResumptionUpdate")?.let { update ->
                update.optString("newHandle").takeIf { it.isNotBlank() }?.let { sessionHandle = it }
                if (update.optBoolean("resumable", false)) {
                    listener.onLog("Uzun oturum devam anahtarı güncellendi.")
                }
            }

            if (root.has("goAway")) {
                val timeLeft = root.optJSONObject("goAway")?.optString("timeLeft").orEmpty()
                listener.onLog("Gemini bağlantıyı yeniliyor" + if (timeLeft.isBlank()) "…" else " • kalan $timeLeft…")
                // Closing with 1000 leads to onClosed, which schedules the reconnect that uses the
                // stored handle.
                socket?.close(1000, "GoAway yenilemesi")
                return
            }

            if (root.has("error")) {
                cancelTimeout()
                val errorMessage = root.optJSONObject("error")?.optString("message").orEmpty().ifBlank { root.toString() }
                // The fallback happens only from the hybrid schema, so a second rejection under
                // TRANSLATION_ONLY is reported as an error.
                if (shouldRetryWithoutTranscription(errorMessage) && schema == SetupSchema.RUNTIME_HYBRID) {
                    listener.onLog("Gemini transkripsiyon alanlarını bu konumda kabul etmedi. Sesli çeviri şeması otomatik deneniyor…")
                    startAttempt(SetupSchema.TRANSLATION_ONLY, "Şema uyumluluk düzeltmesi")
                    return
                }
                listener.onError("Gemini API: $errorMessage")
                return
            }

            val serverContent = root.optJSONObject("serverContent") ?: return

            serverContent.optJSONObject("inputTranscription")?.optString("text").orEmpty().takeIf { it.isNotBlank() }?.let {
                listener.onSourceText(it)
            }
            serverContent.optJSONObject("outputTranscription")?.optString("text").orEmpty().takeIf { it.isNotBlank() }?.let {
                listener.onTranslationText(it)
            }

            // Each part's inlineData is base64-decoded and delivered in array order; parts without
            // data are skipped.
            val parts = serverContent.optJSONObject("modelTurn")?.optJSONArray("parts")
            if (parts != null) {
                for (i in 0 until parts.length()) {
                    val data = parts.optJSONObject(i)
                        ?.optJSONObject("inlineData")
                        ?.optString("data")
                        .orEmpty()
                    if (data.isNotBlank()) {
                        listener.onAudio(Base64.decode(data, Base64.DEFAULT))
                    }
                }
            }

            // Either flag marks a boundary, and a message with both still triggers only one
            // onSegmentBoundary.
            if (serverContent.optBoolean("generationComplete", false) || serverContent.optBoolean("turnComplete", false)) {
                listener.onSegmentBoundary()
            }
            if (serverContent.optBoolean("interrupted", false)) {
                listener.onLog("Yeni konuşma algılandı; önceki çeviri sesi ve geçici metin temizleniyor.")
                listener.onInterrupted()
            }
        } catch (t: Throwable) {
            if (currentAttempt == attemptId) {
                listener.onLog("Gemini mesajı çözümlenemedi: ${t.message}")
            }
        }
    }

    /**
     * Blank text gives null, and a top-level array yields its first element or null if that
     * element is not an object; malformed JSON throws to the caller.
     */
    private fun parseRootObject(text: String): JSONObject? {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return null
        return if (trimmed.startsWith("[")) {
            JSONArray(trimmed).optJSONObject(0)
        } else {
            JSONObject(trimmed)
        }
    }

    private fun shouldRetryWithoutTranscription(message: String): Boolean {
        // && binds tighter than ||, so a match needs one of the field names, or both "unknown
        // name" and "transcription" anywhere in the lowercased message.
        val normalized = message.lowercase(Locale.ROOT)
        return normalized.contains("inputaudiotranscription") ||
            normalized.contains("outputaudiotranscription") ||
            normalized.contains("unknown name") && normalized.contains("transcription")
    }

    private fun schemaLabel(value: SetupSchema): String = when (value) {
        SetupSchema.RUNTIME_HYBRID -> "runtime-hybrid + transkripsiyon"
        SetupSchema.TRANSLATION_ONLY -> "sesli çeviri (transkripsiyonsuz)"
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * A reconnect posted earlier and still pending is removed first, so only one is ever queued.
     */
    private fun scheduleReconnect(reason: String) {
        if (manuallyClosed.get()) return
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }

        reconnectCount += 1
        if (reconnectCount > 8) {
            listener.onError("$reason • 8 yeniden bağlanma denemesi başarısız.")
            return
        }

        // Delays double from 500 ms with the shift capped at 4: 500, 1000, 2000, 4000, then 8000
        // ms for the fifth through eighth tries.
        val delayMs = (500L * (1L shl (reconnectCount - 1).coerceAtMost(4))).coerceAtMost(8_000L)
        listener.onLog("$reason • ${delayMs / 1000.0} sn sonra otomatik yeniden bağlanacak.")
        reconnectRunnable = Runnable {
            // The retry keeps the current schema, and buildSetupMessage adds whatever session
            // handle is stored at that moment.
            if (!manuallyClosed.get()) startAttempt(schema, "Oturum kaldığı yerden yenileniyor")
        }
        mainHandler.postDelayed(reconnectRunnable!!, delayMs)
    }
}
