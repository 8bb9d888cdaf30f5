/*
 * The app's one screen. It joins the live session (GeminiLiveClient, AudioCaptureManager, one
 * TranscriptStabilizer per panel and an AudioTrack for the translated speech), the microphone test,
 * the settings dialog with Google sign-in and the token endpoint, and the update check.
 * GeminiLiveClient and AudioCaptureManager call back on their own threads; every view change is
 * posted to the main thread, where events of a session that has already stopped are dropped.
 */
package tr.jalvodex.toganlivetranslate

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tr.jalvodex.toganlivetranslate.databinding.ActivityMainBinding
import tr.jalvodex.toganlivetranslate.databinding.DialogSettingsBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt

/**
 * Session state lives in client, capture and audioTrack; a non-null client is what marks a running
 * or connecting session, both for the start button and for SessionListener's check that drops
 * stale callbacks.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The keys name entries of the one SharedPreferences file PREFS; MainActivityTest writes
     * KEY_API_KEY there before it launches the activity.
     */
    companion object {
        const val PREFS = "settings"
        const val KEY_API_KEY = "api_key"
        const val KEY_GOOGLE_MODE = "google_mode"
        const val KEY_TOKEN_ENDPOINT = "token_endpoint"
        const val KEY_WEB_CLIENT_ID = "google_web_client_id"
        const val KEY_ECHO = "echo_target_language"
        const val KEY_NOISE_GATE = "noise_gate"
        const val KEY_TARGET = "target_language"

        /** Target languages offered in the dropdown, with their BCP-47 codes. */
        val LANGUAGES = listOf(
            "Türkçe" to "tr", "İngilizce" to "en", "Almanca" to "de", "Fransızca" to "fr",
            "İspanyolca" to "es", "İtalyanca" to "it", "Rusça" to "ru", "Arapça" to "ar", "Japonca" to "ja"
        )
        /**
         * Sample rate of the translated speech, played as 16-bit mono PCM. It is also the lowest
         * buffer size in bytes that play() allows: 24,000 bytes at 2 bytes per sample hold 0.5 s
         * of speech.
         */
        private const val OUTPUT_RATE = 24_000
        /**
         * log() drops the oldest lines past this count, so the log view shows only the newest 200.
         */
        private const val MAX_LOG_LINES = 200
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Lazy because the activity's context is not attached while fields are initialised; the first
     * use comes in onCreate.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private val http by lazy { OkHttpClient() }
    /**
     * Each panel's text passes only through its own stabilizer. update, commit, dropPartial and
     * clear each return a Snapshot, and its fullText is what the panel shows; transcript() reads
     * snapshot() of both stabilizers.
     */
    private val sourceStabilizer = TranscriptStabilizer()
    private val translationStabilizer = TranscriptStabilizer()
    /**
     * Only log() touches this, and log() always runs on the main thread, so the deque needs no
     * lock.
     */
    private val logLines = ArrayDeque<String>()

    /**
     * Set in connect and cleared in stopSession. SessionListener compares it by identity, so
     * callbacks from a client that has been stopped or replaced are ignored.
     */
    private var client: GeminiLiveClient? = null
    /**
     * Created on the first onReady of a session only. A later onReady, after the client resumes,
     * keeps the same capture running.
     */
    private var capture: AudioCaptureManager? = null
    /**
     * Independent of capture: the microphone test has its own AudioCaptureManager, and its audio
     * is thrown away.
     */
    private var microphoneTest: AudioCaptureManager? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Written on the main thread by the slider and read by play() on the client's thread when it
     * builds a new track.
     */
    @Volatile private var volume = 1f
    private var account: GoogleAuthManager.Account? = null
    private var followSource = true
    private var followTranslation = true
    /**
     * Reset on every onReady, so a resumed session restarts the timer from 00:00.
     */
    private var sessionStartMs = 0L

    /**
     * Holds the action to run once the permission dialog grants access. Only the latest request's
     * action is kept; if permission is denied, the action never runs.
     */
    private var afterPermission: () -> Unit = {}
    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity reaches STARTED.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) afterPermission() else setStatus("Mikrofon izni verilmedi; çeviri için mikrofon izni gerekli.")
    }

    /**
     * Reschedules itself every second on the timer view until stopSession or the next onReady
     * removes it. For example, 125 s shows "02:05"; minutes do not wrap, so 3,700 s shows "61:40".
     */
    private val timer = object : Runnable {
        override fun run() {
            val seconds = (SystemClock.elapsedRealtime() - sessionStartMs) / 1000
            binding.sessionTimer.text = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
            binding.sessionTimer.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.appVersionLabel.text = "v" + BuildConfig.VERSION_NAME
        binding.sourceLanguageChip.text = "Kaynak: otomatik algılama"
        // The clicked position indexes LANGUAGES directly, so the adapter's items must stay in
        // LANGUAGES order.
        binding.languageDropdown.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, LANGUAGES.map { it.first }))
        binding.languageDropdown.setOnItemClickListener { _, _, position, _ ->
            prefs.edit().putString(KEY_TARGET, LANGUAGES[position].second).apply()
            showLanguage()
        }
        showLanguage()

        val volumeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Percent sign placed first, Turkish style: progress 80 shows "%80" and sets a
                // gain of 0.8.
                binding.translationVolumeValue.text = "%$progress"
                volume = progress / 100f
                // Locked because play() may be creating or writing the track on the client's
                // thread at the same moment.
                synchronized(this@MainActivity) { audioTrack?.setVolume(volume) }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        binding.volumeSeek.setOnSeekBarChangeListener(volumeListener)
        // Called by hand so the label and the gain match the slider's starting position before any
        // touch.
        volumeListener.onProgressChanged(binding.volumeSeek, binding.volumeSeek.progress, false)

        binding.startButton.setOnClickListener {
            // A non-null client means a session is live or still connecting, so the button stops
            // it. The status is set after stopSession so that it replaces whatever the session
            // last showed.
            if (client != null) stopSession().also { setStatus("Çeviri durduruldu.") } else withMicrophone(::startSession)
        }
        binding.microphoneTestButton.setOnClickListener { if (microphoneTest != null) stopMicrophoneTest() else withMicrophone(::startMicrophoneTest) }
        binding.clearButton.setOnClickListener {
            // follow is false, so clearing never scrolls.
            showText(binding.sourceText, binding.sourceTextScroll, false, sourceStabilizer.clear())
            showText(binding.translationText, binding.translationTextScroll, false, translationStabilizer.clear())
        }
        binding.copyButton.setOnClickListener {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), transcript()))
            setStatus("Metin panoya kopyalandı.")
        }
        binding.shareButton.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, transcript())
            startActivity(Intent.createChooser(send, "Metni paylaş"))
        }
        binding.sourceFollowButton.setOnClickListener { followSource = !followSource; showFollow() }
        binding.translationFollowButton.setOnClickListener { followTranslation = !followTranslation; showFollow() }
        showFollow()

        binding.settingsButton.setOnClickListener { openSettings() }
        // Uses the saved web client id, or the BuildConfig default when none has been saved. There
        // is no dialog to update here.
        binding.accountButton.setOnClickListener { if (account != null) signOut() else signIn(webClientId(), null) }
        showAccount()

        val updates = AppUpdateManager(this)
        // Runs on every onCreate; tapping the version label runs it again with silent = false.
        updates.check()
        binding.appVersionLabel.setOnClickListener { updates.check(silent = false) }
    }

    override fun onDestroy() {
        // Clearing client here makes any callback still queued from the session do nothing. Both
        // calls touch binding, which is still valid before super.onDestroy.
        stopSession()
        stopMicrophoneTest()
        super.onDestroy()
    }

    private fun withMicrophone(action: () -> Unit) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            afterPermission = action
            permissionRequest.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Falls back to the first entry (Türkçe) when the stored code is not in the list; the default
     * code is "tr".
     */
    private fun targetLanguage() = LANGUAGES.firstOrNull { it.second == prefs.getString(KEY_TARGET, "tr") } ?: LANGUAGES[0]

    private fun showLanguage() {
        val (name, code) = targetLanguage()
        binding.languageDropdown.setText(name, false)
        binding.targetLanguageChip.text = "Hedef: $name"
        binding.languageChip.text = code.uppercase(Locale.ROOT)
    }

    private fun startSession() {
        if (!prefs.getBoolean(KEY_GOOGLE_MODE, false)) {
            // The key is passed as stored, even when blank. MainActivityTest shows the client then
            // reports "Gemini API anahtarı boş." through onError, so no connection is made.
            connect(prefs.getString(KEY_API_KEY, "").orEmpty(), GeminiLiveClient.CredentialType.API_KEY)
            return
        }
        // Google mode needs a signed-in account with an ID token. setStatus returns Unit, so this
        // line both reports the problem and leaves the method.
        val idToken = account?.idToken ?: return setStatus("Google modunda başlatmak için önce Google ile giriş yapın.")
        setStatus("Oturum anahtarı alınıyor…")
        // lifecycleScope runs on the main thread, so connect and setStatus run there; only
        // fetchEphemeralToken moves to the IO dispatcher. Any exception, including the HTTP and
        // JSON failures below, ends up as a status message.
        lifecycleScope.launch {
            runCatching { fetchEphemeralToken(idToken) }
                .onSuccess { connect(it, GeminiLiveClient.CredentialType.EPHEMERAL_TOKEN) }
                .onFailure { setStatus("Oturum anahtarı alınamadı: ${it.message}") }
        }
    }

    /** Posts the account's ID token to the token endpoint and reads the ephemeral token from its JSON answer. */
    private suspend fun fetchEphemeralToken(idToken: String): String = withContext(Dispatchers.IO) {
        // The request body is {"id_token": <token>}.
        val body = JSONObject().put("id_token", idToken).toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(tokenEndpoint()).post(body).build()
        // execute() blocks, which is why this runs on the IO dispatcher; use closes the response
        // on every path.
        http.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            // Both a missing "token" field and a blank one become an error.
            JSONObject(response.body?.string().orEmpty()).optString("token").ifBlank { error("yanıtta token yok") }
        }
    }

    /**
     * client is set to live before live.connect() so the first callbacks pass SessionListener's
     * identity check. owner is set before connecting because a lateinit read before assignment
     * throws.
     */
    private fun connect(credential: String, type: GeminiLiveClient.CredentialType) {
        val listener = SessionListener()
        val live = GeminiLiveClient(credential, type, targetLanguage().second, prefs.getBoolean(KEY_ECHO, false), listener)
        listener.owner = live
        client = live
        live.connect()
    }

    private inner class SessionListener : GeminiLiveClient.Listener {
        lateinit var owner: GeminiLiveClient

        /**
         * The identity check runs on the main thread when the block executes, not when it is
         * posted. So events queued just before stopSession are still dropped.
         */
        private fun ui(block: () -> Unit) = runOnUiThread { if (client === owner) block() }

        override fun onConnecting() = ui { setStatus("Bağlanıyor…") }

        override fun onReady() = ui {
            setStatus("Canlı çeviri aktif")
            sessionStartMs = SystemClock.elapsedRealtime()
            // Removed before run() so a second onReady does not start a second once-a-second
            // chain.
            binding.sessionTimer.removeCallbacks(timer)
            timer.run()
            binding.startButton.text = "Durdur"
            binding.startButton.setIconResource(R.drawable.ic_stop)
            // onAudio is bound to this session's client. Microphone errors go through ui, so an
            // error from a capture belonging to a replaced session is ignored.
            if (capture == null) {
                capture = AudioCaptureManager(
                    onAudio = owner::sendAudio,
                    onLevel = { level -> runOnUiThread { binding.inputLevel.progress = level } },
                    onError = { message -> ui { setStatus(message); stopSession() } },
                    onDiagnostic = { message -> ui { log(message) } }
                ).also { it.start() }
            }
        }

        override fun onSourceText(text: String) = ui {
            showText(binding.sourceText, binding.sourceTextScroll, followSource, sourceStabilizer.update(text))
        }

        override fun onTranslationText(text: String) = ui {
            showText(binding.translationText, binding.translationTextScroll, followTranslation, translationStabilizer.update(text))
        }

        /**
         * Runs on the client's thread and plays without posting, so speech is not held up behind
         * the main thread. Only the level meter update goes to the main thread.
         */
        override fun onAudio(bytes: ByteArray) {
            if (client !== owner) return
            play(bytes)
            val level = pcmLevel(bytes)
            runOnUiThread { binding.outputLevel.progress = level }
        }

        override fun onSegmentBoundary() = ui { commitTexts() }

        override fun onInterrupted() {
            // pause and flush throw away the speech still queued in the track, and play makes it
            // ready for the next chunk. The translation panel then drops its partial text.
            synchronized(this@MainActivity) { audioTrack?.run { pause(); flush(); play() } }
            ui { showText(binding.translationText, binding.translationTextScroll, followTranslation, translationStabilizer.dropPartial()) }
        }

        override fun onLog(message: String) = ui { log(message) }

        override fun onError(message: String) = ui {
            setStatus(message)
            log(message)
            // stopSession clears client, so anything this session still has queued is dropped.
            stopSession()
        }

        override fun onClosed(message: String) = ui { setStatus(message) }
    }

    /**
     * Builds the track on the first chunk after each stopSession, with the buffer at least
     * OUTPUT_RATE bytes. In stream mode, write blocks until the bytes fit, and the activity's
     * monitor stays held meanwhile, so stopSession and the slider wait until it finishes.
     */
    @Synchronized
    private fun play(bytes: ByteArray) {
        val track = audioTrack ?: AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(OUTPUT_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(OUTPUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), OUTPUT_RATE))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.setVolume(volume); it.play(); audioTrack = it }
        track.write(bytes, 0, bytes.size)
    }

    /** 0–100 level of little-endian PCM16, scaled as AudioCaptureManager scales the microphone's. */
    private fun pcmLevel(bytes: ByteArray): Int {
        val samples = bytes.size / 2
        if (samples == 0) return 0
        var sumSquares = 0.0
        for (i in 0 until samples) {
            // The low byte is masked and the high byte keeps its sign, which gives a signed 16-bit
            // sample. For example, 0x00 then 0x80 gives -32768, that is -1.0. With an odd byte
            // count, the last byte is ignored.
            val sample = ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)) / 32768.0
            sumSquares += sample * sample
        }
        // The RMS is multiplied by 800, so an RMS of 0.125 (a square wave of amplitude 4096)
        // reaches 100. An amplitude of 8000 gives about 195, which is clamped to 100.
        return (sqrt(sumSquares / samples) * 800).toInt().coerceIn(0, 100)
    }

    /**
     * Works when nothing is running, since every step allows null. client is cleared first so
     * queued callbacks are dropped, and the track is released under the same lock play() holds.
     */
    private fun stopSession() {
        client?.close()
        client = null
        capture?.stop()
        capture = null
        synchronized(this) {
            audioTrack?.release()
            audioTrack = null
        }
        binding.sessionTimer.removeCallbacks(timer)
        binding.outputLevel.progress = 0
        binding.startButton.text = "Başlat"
        binding.startButton.setIconResource(R.drawable.ic_play)
        // Runs last, so the panels are left showing the committed state. MainActivityTest checks
        // that this state no longer changes after stop.
        commitTexts()
    }

    private fun commitTexts() {
        showText(binding.sourceText, binding.sourceTextScroll, followSource, sourceStabilizer.commit())
        showText(binding.translationText, binding.translationTextScroll, followTranslation, translationStabilizer.commit())
    }

    private fun startMicrophoneTest() {
        binding.microphoneTestButton.text = "Mikrofon testini durdur"
        setStatus("Mikrofon testi: konuşun, giriş seviyesi hareket etmeli.")
        // The microphone test uses its own callbacks without a session check; an error ends only
        // the test.
        microphoneTest = AudioCaptureManager(
            onAudio = {},
            onLevel = { level -> runOnUiThread { binding.inputLevel.progress = level } },
            onError = { message -> runOnUiThread { setStatus(message); log(message); stopMicrophoneTest() } },
            onDiagnostic = { message -> runOnUiThread { log(message) } }
        ).also { it.start() }
    }

    private fun stopMicrophoneTest() {
        microphoneTest?.stop()
        microphoneTest = null
        binding.microphoneTestButton.text = "Mikrofon testi"
    }

    private fun showText(view: TextView, scroll: ScrollView, follow: Boolean, snapshot: TranscriptStabilizer.Snapshot) {
        view.text = snapshot.fullText
        // Posted so the scroll happens after the new text has been laid out; otherwise it would
        // stop short of the end.
        if (follow) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun showFollow() {
        binding.sourceFollowButton.text = if (followSource) "Takip: açık" else "Takip: kapalı"
        binding.translationFollowButton.text = if (followTranslation) "Takip: açık" else "Takip: kapalı"
    }

    private fun transcript() =
        "Kaynak:\n${sourceStabilizer.snapshot().fullText}\n\nÇeviri:\n${translationStabilizer.snapshot().fullText}"

    private fun setStatus(message: String) {
        binding.statusText.text = message
    }

    private fun log(message: String) {
        // Each line looks like "12:03:07  message". After trimming, the whole deque is joined
        // again into the view.
        logLines.addLast(SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date()) + "  " + message)
        while (logLines.size > MAX_LOG_LINES) logLines.removeFirst()
        binding.logText.text = logLines.joinToString("\n")
    }

    /**
     * The stored value wins over BuildConfig's default. If the field was saved empty, the empty
     * string is stored, and it is returned instead of the default.
     */
    private fun tokenEndpoint() = prefs.getString(KEY_TOKEN_ENDPOINT, BuildConfig.TOKEN_ENDPOINT).orEmpty()

    private fun webClientId() = prefs.getString(KEY_WEB_CLIENT_ID, BuildConfig.GOOGLE_WEB_CLIENT_ID).orEmpty()

    private fun openSettings() {
        val dialog = DialogSettingsBinding.inflate(layoutInflater)
        // Set before check() below, so the initial mode also shows or hides the right panel.
        dialog.authModeGroup.setOnCheckedChangeListener { _, checkedId ->
            dialog.googleAuthPanel.visibility = if (checkedId == R.id.googleModeRadio) View.VISIBLE else View.GONE
            dialog.apiKeyLayout.visibility = if (checkedId == R.id.googleModeRadio) View.GONE else View.VISIBLE
        }
        dialog.authModeGroup.check(if (prefs.getBoolean(KEY_GOOGLE_MODE, false)) R.id.googleModeRadio else R.id.apiModeRadio)
        dialog.apiKeyEdit.setText(prefs.getString(KEY_API_KEY, ""))
        dialog.tokenEndpointEdit.setText(tokenEndpoint())
        dialog.googleWebClientIdEdit.setText(webClientId())
        dialog.echoTargetCheck.isChecked = prefs.getBoolean(KEY_ECHO, false)
        val gateListener = SettingsSeekBarListener(dialog)
        dialog.noiseGateSeek.setOnSeekBarChangeListener(gateListener)
        dialog.noiseGateSeek.progress = prefs.getInt(KEY_NOISE_GATE, 0)
        // Called by hand because setting the progress to the value it already has, such as 0, does
        // not notify the listener.
        gateListener.onProgressChanged(dialog.noiseGateSeek, dialog.noiseGateSeek.progress, false)
        dialog.googleAccountText.text = accountLabel() ?: "Google hesabı bağlı değil."
        dialog.apiGuideButton.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.API_GUIDE_URL))) }
        // Signs in with the id typed in the dialog, not the saved one, and shows the result in the
        // dialog.
        dialog.googleSignInButton.setOnClickListener { signIn(dialog.googleWebClientIdEdit.text.toString(), dialog) }

        MaterialAlertDialogBuilder(this)
            .setTitle("Ayarlar")
            .setView(dialog.root)
            .setNegativeButton("İptal", null)
            .setPositiveButton("Kaydet") { _, _ ->
                prefs.edit()
                    .putBoolean(KEY_GOOGLE_MODE, dialog.authModeGroup.checkedRadioButtonId == R.id.googleModeRadio)
                    .putString(KEY_API_KEY, dialog.apiKeyEdit.text.toString().trim())
                    .putString(KEY_TOKEN_ENDPOINT, dialog.tokenEndpointEdit.text.toString().trim())
                    .putString(KEY_WEB_CLIENT_ID, dialog.googleWebClientIdEdit.text.toString().trim())
                    .putBoolean(KEY_ECHO, dialog.echoTargetCheck.isChecked)
                    .putInt(KEY_NOISE_GATE, dialog.noiseGateSeek.progress)
                    .apply()
                // All fields are saved together; the language, the echo setting and the
                // credentials are read only when the next session starts. A sign-in made inside
                // the dialog stays in effect even if the dialog is cancelled.
                showAccount()
            }
            .show()
    }

    private fun signIn(webClientId: String, dialog: DialogSettingsBinding?) {
        lifecycleScope.launch {
            // On failure, account keeps its previous value, and the message appears both in the
            // status line and in the dialog, if one is open.
            val result = GoogleAuthManager(this@MainActivity).signIn(webClientId)
            result.onSuccess { account = it }
            val message = result.exceptionOrNull()?.message
            if (message != null) setStatus(message)
            dialog?.googleAccountText?.text = message ?: accountLabel()
            showAccount()
        }
    }

    private fun signOut() {
        lifecycleScope.launch {
            // A failed sign-out is ignored: the local account is cleared either way.
            runCatching { GoogleAuthManager(this@MainActivity).signOut() }
            account = null
            showAccount()
            setStatus("Google hesabından çıkış yapıldı.")
        }
    }

    private fun accountLabel() = account?.let { "${it.displayName} (${it.email})" }

    /**
     * The account button shows the email, or "Giriş" when nobody is signed in. The label below it
     * follows the saved mode, not the mode selected in an open dialog.
     */
    private fun showAccount() {
        binding.accountButton.text = account?.email ?: "Giriş"
        binding.authStatus.text = when {
            !prefs.getBoolean(KEY_GOOGLE_MODE, false) -> "Kimlik: Gemini API anahtarı"
            account != null -> "Kimlik: Google hesabı (${account?.email})"
            else -> "Kimlik: Google hesabı (giriş yapılmadı)"
        }
    }
}
