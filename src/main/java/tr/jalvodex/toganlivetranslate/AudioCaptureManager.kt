/*
 * Opens the microphone by trying each audio source with each sample rate until one records, then
 * runs a background thread that reads 100 ms blocks. Each block is turned into a 0–100 level,
 * checked for long silence and passed through Pcm16Processor, whose non-empty output goes to
 * onRawAudio and then onAudio. The running flag and the audioRecord field are shared between the
 * caller's thread and the capture thread. Both stop and the loop's cleanup release the recorder
 * through releaseRecord, so it is released once whichever runs first.
 */
package tr.jalvodex.toganlivetranslate

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

/**
 * Mikrofonu uygun kaynak ve örnekleme hızıyla açar; 100 ms'lik bloklar okuyup
 * seviye, tanılama ve işlenmiş PCM verisini geri çağrılarla bildirir.
 */
class AudioCaptureManager(
    private val onAudio: (ByteArray) -> Unit,
    private val onLevel: (Int) -> Unit,
    private val onError: (String) -> Unit,
    private val onRawAudio: ((ByteArray) -> Unit)? = null,
    private val onDiagnostic: (String) -> Unit = {}
) {
    companion object { const val SAMPLE_RATE = 16_000 }

    // Volatile because stop reads it on the caller's thread while the capture thread clears it in
    // releaseRecord.
    @Volatile private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)

    fun start() {
        // A second start while already running returns without doing anything.
        if (!running.compareAndSet(false, true)) return
        var selected: AudioRecord? = null
        var selectedRate = SAMPLE_RATE
        val failures = arrayListOf<String>()
        try {
            val attempts = intArrayOf(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION)
            // Each source tries 16 kHz first, so a rate from this list is used only when 16 kHz
            // cannot be opened for that source.
            val rates = intArrayOf(SAMPLE_RATE, 48_000, 44_100)
            search@ for (source in attempts) {
                for (rate in rates) {
                    var record: AudioRecord? = null
                    try {
                        val minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                        if (minimum <= 0) error("Desteklenmeyen örnekleme: $rate")
                        // At 16,000 Hz, rate * 2 / 5 is 6,400 bytes, which is 3,200 16-bit samples
                        // or 200 ms; the buffer takes whichever is larger, this or twice the
                        // platform minimum.
                        val bufferBytes = maxOf(minimum * 2, rate * 2 / 5) // en az ~200 ms PCM
                        record = AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes)
                        // A failed check throws IllegalStateException, which the generic catch
                        // records before moving to the next combination.
                        check(record.state == AudioRecord.STATE_INITIALIZED)
                        record.startRecording()
                        check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                        selected = record
                        selectedRate = rate
                        onDiagnostic("Mikrofon açıldı • $rate Hz • kaynak $source • eşik kapalı")
                        break@search
                    } catch (e: SecurityException) {
                        // Mikrofon izni yoksa başka kaynak/örnekleme denemek anlamsızdır.
                        record?.release()
                        // The outer catch resets running and reports the error through onError.
                        throw e
                    } catch (e: Exception) {
                        failures.add("$source/$rate: ${e.message}")
                        runCatching { record?.stop() }
                        record?.release()
                    }
                }
            }

            // If all six source and rate combinations fail, the message lists every recorded
            // failure.
            val record = selected ?: error("Uyumlu mikrofon açılamadı. ${failures.joinToString("; ")}")
            audioRecord = record
            thread = Thread({ loop(record, selectedRate) }, "ToganMicCapture").also { it.start() }
        } catch (e: Exception) {
            // Clearing the flag lets a later start call try again.
            running.set(false)
            runCatching { selected?.stop() }
            runCatching { selected?.release() }
            audioRecord = null
            onError("Mikrofon başlatılamadı: ${e.message}. Mikrofon iznini ve Android mikrofon erişimini kontrol edin.")
        }
    }

    private fun loop(record: AudioRecord, inputRate: Int) {
        // Reads one tenth of a second per block, for example 1,600 samples at 16 kHz or 4,800 at
        // 48 kHz.
        val readSamples = inputRate / 10
        val buffer = ShortArray(readSamples)
        val processor = Pcm16Processor(inputRate)
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            var warnedNoAudio = false
            var silentReads = 0
            while (running.get()) {
                val count = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                // stop can unblock the read, so data that arrives after stopping is dropped here.
                if (!running.get()) break
                if (count < 0) error("Ses okuma hatası ($count). Başka aramayı kapatıp tekrar başlatın.")
                if (count == 0) error("Mikrofon veri döndürmedi. Ses aygıtını kontrol edin.")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val configuration = record.activeRecordingConfiguration
                    // On Android 10 and later, a silenced client receives silent data instead of a
                    // read error, so this case is checked explicitly.
                    if (configuration?.isClientSilenced == true) {
                        error("Android mikrofonu susturdu. Diğer görüşme/kayıt uygulamasını kapatın; Mikrofon erişimi açık olmalı.")
                    }
                }
                var sumSquares = 0.0
                for (i in 0 until count) {
                    val sample = buffer[i] / 32768.0
                    sumSquares += sample * sample
                }
                // count is at least 1 here because zero and negative counts already threw. The
                // level scales RMS by 800, so an RMS of 0.05 shows as 40 and anything from 0.125
                // up shows as 100.
                val rms = sqrt(sumSquares / count)
                // Seviye göstergesi; eşik/noise gate uygulanmaz.
                onLevel((rms * 800).toInt().coerceIn(0, 100))

                // Yaklaşık 5 saniyelik (50 blok) sessizlikte bir kez uyarır.
                if (rms < 0.00003) {
                    // Counts consecutive quiet blocks; 50 blocks of 100 ms make the 5 seconds.
                    silentReads++
                    if (silentReads >= 50 && !warnedNoAudio) {
                        warnedNoAudio = true
                        onDiagnostic("5 saniyedir mikrofon sesi yok. Android Mikrofon erişimi/izinler, Bluetooth girişi ve diğer aramaları kontrol edin.")
                    }
                } else {
                    silentReads = 0
                    // Recovery needs ten times the silence threshold, so a signal hovering near
                    // the threshold does not keep switching between the two messages.
                    if (warnedNoAudio && rms >= 0.0003) {
                        warnedNoAudio = false
                        onDiagnostic("Mikrofon sesi alınıyor • ortam çevirisi aktif")
                    }
                }

                val output = processor.process(buffer, count)
                if (output.isNotEmpty()) {
                    onRawAudio?.invoke(output)
                    onAudio(output)
                }
            }
        } catch (e: Exception) {
            // getAndSet reports the error only if stop has not already cleared the flag.
            if (running.getAndSet(false)) onError(e.message ?: "Mikrofon okuma hatası")
        } finally {
            // Runs on errors too, and the level is reset so the meter does not stay frozen.
            releaseRecord(record)
            onLevel(0)
        }
    }

    @Synchronized
    private fun releaseRecord(record: AudioRecord) {
        // The identity check makes sure the recorder is released only once, whether stop or the
        // loop gets here first.
        if (audioRecord !== record) return
        audioRecord = null
        runCatching { record.stop() }
        runCatching { record.release() }
    }

    fun stop() {
        running.set(false)
        // Stopping the recorder unblocks the blocking read in the loop.
        runCatching { audioRecord?.stop() }
        // Skipping the join when stop runs on the capture thread itself avoids waiting on its own
        // thread; otherwise it waits at most one second.
        if (thread !== Thread.currentThread()) runCatching { thread?.join(1_000) }
        // The recorder is released here only when no capture thread is still running.
        if (thread?.isAlive != true) audioRecord?.let { releaseRecord(it) }
        thread = null
        onLevel(0)
    }
}
