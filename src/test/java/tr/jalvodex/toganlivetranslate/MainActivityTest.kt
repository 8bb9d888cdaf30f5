/*
 * Drives the real MainActivity with the microphone permission granted, an API key stored in the
 * settings, feedMicrophone as input and a StandInServer as the other end. It covers a full session
 * (language choice, both panels, played audio, the timer, stop), a blank key, the microphone test,
 * and clear, copy and share.
 */
package tr.jalvodex.toganlivetranslate

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import tr.jalvodex.toganlivetranslate.standin.StandInServer
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = StandInServer().start()

    @After
    fun stopStandIn() = standIn.close()

    /**
     * commit writes the key synchronously so onCreate reads it. The granted permission lets
     * withMicrophone run the action immediately.
     */
    private fun launch(apiKey: String): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.getSharedPreferences(MainActivity.PREFS, 0).edit().putString(MainActivity.KEY_API_KEY, apiKey).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun aLiveSessionTranslatesTheMicrophoneThroughTheStandIn() {
        feedMicrophone(8_000)
        val played = AtomicInteger()
        // Adds up the bytes written to any AudioTrack, which proves translated speech reached
        // playback.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played.addAndGet(bytes.size) }
        val activity = launch("anahtar")
        val languages = activity.findViewById<AutoCompleteTextView>(R.id.languageDropdown)!!
        // Position 1 is İngilizce, so the setup has to carry "en".
        languages.onItemClickListener.onItemClick(null, languages, 1, 1)
        assertEquals("Hedef: İngilizce", activity.text(R.id.targetLanguageChip))
        assertEquals("EN", activity.text(R.id.languageChip))
        activity.click(R.id.startButton)

        waitUntil("the session") { activity.text(R.id.statusText) == "Canlı çeviri aktif" }
        waitUntil("both panels") { activity.text(R.id.sourceText).startsWith("ses ") && activity.text(R.id.translationText).startsWith("çeviri ") }
        waitUntil("translated audio") { played.get() > 0 }
        assertTrue(activity.text(R.id.logText).contains("Gemini setupComplete alındı; oturum hazır."))
        assertEquals("en", standIn.setups[0].getJSONObject("generationConfig").getJSONObject("translationConfig").getString("targetLanguageCode"))
        assertEquals("Durdur", activity.text(R.id.startButton))
        // Robolectric's SystemClock follows the paused looper's clock, so advancing it 2 s makes
        // the timer read "00:02".
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals("00:02", activity.text(R.id.sessionTimer))

        activity.click(R.id.startButton)
        // stopSession runs synchronously in the click handler, so the label has already changed.
        assertEquals("Başlat", activity.text(R.id.startButton))
        waitUntil("the socket to close") { activity.findViewById<ProgressBar>(R.id.inputLevel)!!.progress == 0 }
        val shown = activity.text(R.id.sourceText)
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        // After a pause and an idle, any callbacks the stopped session left queued have run, and
        // the unchanged text shows they were dropped.
        assertEquals(shown, activity.text(R.id.sourceText))

        // The click handler's status survives because the old client's onClosed is dropped.
        assertEquals("Çeviri durduruldu.", activity.text(R.id.statusText))
    }

    @Test
    fun aBlankKeyShowsTheClientsMessageAndConnectsNothing() {
        val activity = launch("")
        activity.click(R.id.startButton)
        shadowOf(activity.mainLooper).idle()
        // The message comes from GeminiLiveClient's onError; stopSession restores "Başlat".
        assertEquals("Gemini API anahtarı boş.", activity.text(R.id.statusText))
        assertEquals("Başlat", activity.text(R.id.startButton))
        assertTrue(standIn.setups.isEmpty())
    }

    @Test
    fun theMicrophoneTestMovesTheInputLevel() {
        feedMicrophone(8_000)
        // The blank key does not matter here: the microphone test never connects, as the empty
        // setups list confirms.
        val activity = launch("")
        activity.click(R.id.microphoneTestButton)
        assertEquals("Mikrofon testini durdur", activity.text(R.id.microphoneTestButton))
        waitUntil("the input level") { activity.findViewById<ProgressBar>(R.id.inputLevel)!!.progress > 0 }
        assertTrue(activity.text(R.id.logText).contains("Mikrofon açıldı"))
        activity.click(R.id.microphoneTestButton)
        assertEquals("Mikrofon testi", activity.text(R.id.microphoneTestButton))
        assertTrue(standIn.setups.isEmpty())
    }

    @Test
    fun clearCopyAndShareWorkOnThePanels() {
        feedMicrophone(8_000)
        val activity = launch("anahtar")
        activity.click(R.id.startButton)
        waitUntil("a transcript") { activity.text(R.id.translationText).isNotEmpty() }
        // Stopping first means the panels no longer change while the copy and share steps read
        // them.
        activity.click(R.id.startButton)
        val source = activity.text(R.id.sourceText)
        val translation = activity.text(R.id.translationText)

        activity.click(R.id.copyButton)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("Kaynak:\n$source\n\nÇeviri:\n$translation", clip)
        activity.click(R.id.shareButton)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent, whose text has to equal the copied transcript.
        assertEquals(clip, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        activity.click(R.id.clearButton)
        // Clearing empties both panels even after their text was committed by the stop.
        assertEquals("", activity.text(R.id.sourceText))
        assertEquals("", activity.text(R.id.translationText))
    }
}
