/*
 * Checks AudioCaptureManager's reports under Robolectric. On a device where every buffer-size
 * query fails, it must send one error listing each attempt; with a silent microphone, it must send
 * one silence notice and then one recovery notice once sound returns. Capture runs on its own
 * thread, so its callbacks fill thread-safe lists, and the tests poll them with waitUntil.
 */
package tr.jalvodex.toganlivetranslate

import android.media.AudioRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AudioCaptureManagerTest {
    private val errors = CopyOnWriteArrayList<String>()
    private val diagnostics = CopyOnWriteArrayList<String>()
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh capture and empty
     * lists.
     */
    private val capture = AudioCaptureManager(onAudio = {}, onLevel = {}, onError = { errors.add(it) }, onDiagnostic = { diagnostics.add(it) })

    /** A device on which no source opens at any rate. */
    @Implements(AudioRecord::class)
    class NoMicrophone {
        companion object {
            @JvmStatic
            @Implementation
            fun getMinBufferSize(sampleRateInHz: Int, channelConfig: Int, audioFormat: Int) = AudioRecord.ERROR_BAD_VALUE
        }
    }

    @Test
    @Config(shadows = [NoMicrophone::class])
    fun noSourceAndRateOpeningReportsEveryFailure() {
        capture.start()
        assertEquals(1, errors.size)
        assertTrue(errors[0], errors[0].startsWith("Mikrofon başlatılamadı: Uyumlu mikrofon açılamadı. 1/16000: Desteklenmeyen örnekleme: 16000;"))
        // The count of parts separated by "; " fixes how many attempts the message lists. Changing
        // the list of sources or rates means changing this number.
        assertEquals(6, errors[0].split("; ").size)
    }

    @Test
    fun fiveSecondsOfSilenceAreReportedOnceUntilSoundReturns() {
        // Amplitude 0 at a 1 ms pace produces silence quickly. The silence notice is expected as
        // the second diagnostic; the first is left unchecked.
        feedMicrophone(0, pace = 1)
        capture.start()
        waitUntil("the silence diagnostic") { diagnostics.size == 2 }
        assertEquals("5 saniyedir mikrofon sesi yok. Android Mikrofon erişimi/izinler, Bluetooth girişi ve diğer aramaları kontrol edin.", diagnostics[1])
        // Replaces the source with a loud square wave; the recovery notice must be the third
        // diagnostic.
        feedMicrophone(8_000, pace = 1)
        waitUntil("the recovery diagnostic") { diagnostics.size == 3 }
        capture.stop()
        assertEquals("Mikrofon sesi alınıyor • ortam çevirisi aktif", diagnostics[2])
        assertTrue(errors.isEmpty())
    }
}
