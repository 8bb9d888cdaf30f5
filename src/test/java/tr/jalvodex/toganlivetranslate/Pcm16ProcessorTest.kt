/*
 * Checks Pcm16Processor only through its output bytes: it resamples to 16 kHz, lifts quiet input
 * at most fourfold while keeping full scale, and carries its resampling state from one process
 * call to the next.
 */
package tr.jalvodex.toganlivetranslate

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Pcm16ProcessorTest {
    /**
     * Reads little-endian byte pairs: the low byte is masked to 0..255, and the high byte keeps
     * its sign through shl 8.
     */
    private fun samples(bytes: ByteArray) = ShortArray(bytes.size / 2) { ((bytes[2 * it].toInt() and 0xFF) or (bytes[2 * it + 1].toInt() shl 8)).toShort() }

    @Test
    fun fortyEightKilohertzBecomesSixteen() {
        // 480 samples at 48 kHz become 160 samples at 16 kHz, which is 320 bytes.
        assertEquals(320, Pcm16Processor(48_000).process(ShortArray(480) { 10_000 }, 480).size)
    }

    @Test
    fun quietSoundIsRaisedAtMostFourfoldAndFullScaleIsKept() {
        val processor = Pcm16Processor(16_000)
        val quiet = ShortArray(1_600) { if (it % 2 == 0) 30 else -30 }
        var output = ShortArray(0)
        // Sixty buffers give the gain time to settle, so ±30 must end at 120.
        repeat(60) { output = samples(processor.process(quiet, quiet.size)) }
        assertEquals(120, output[0].toInt())

        val loud = ShortArray(1_600) { if (it % 2 == 0) Short.MAX_VALUE else Short.MIN_VALUE }
        val louder = samples(Pcm16Processor(16_000).process(loud, loud.size))
        assertEquals(Short.MAX_VALUE, louder[0])
        assertEquals(Short.MIN_VALUE, louder[1])
    }

    @Test
    fun resamplingContinuesAcrossBuffers() {
        val ramp = ShortArray(960) { (it * 20 - 9_600).toShort() }
        val whole = Pcm16Processor(44_100).process(ramp, ramp.size)
        val split = Pcm16Processor(44_100)
        val first = split.process(ramp.copyOfRange(0, 301), 301)
        val second = split.process(ramp.copyOfRange(301, 960), 659)
        // Split at sample 301, the two outputs joined must equal the one-call output byte for
        // byte.
        assertArrayEquals(whole, first + second)
    }
}
