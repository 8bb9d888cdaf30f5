/*
 * Turns successive mono PCM16 buffers from one stream into 16 kHz little-endian bytes; every field
 * carries state from one process call to the next, so one instance serves one stream and its
 * buffers must arrive in order.
 */
package tr.jalvodex.toganlivetranslate;

import java.io.ByteArrayOutputStream;

/**
 * Stateful mono PCM16 converter.
 *
 * <p>Resamples to 16 kHz with linear interpolation, continuously across
 * buffers, and applies a soft automatic gain control: the gain is limited to
 * [1, 4], drops at once when a lower gain is needed and rises smoothly
 * otherwise. Output samples are clamped to the 16-bit range.</p>
 */
public final class Pcm16Processor {
    /**
     * Input samples consumed per output sample: 48000 Hz gives 3.0, so a 480-sample buffer yields
     * outputs at positions 0, 3, ..., 477, or 160 samples.
     */
    private final double step;
    private double nextPosition = 0.0;
    /**
     * Absolute index of input[0] in the current call; nextPosition is absolute too, so their
     * difference is the local read position.
     */
    private long inputPosition = 0L;
    private short previous = 0;
    private double gain = 1.0;

    public Pcm16Processor(int inputRate) {
        if (inputRate <= 0) throw new IllegalArgumentException("inputRate");
        this.step = (double) inputRate / AudioCaptureManager.SAMPLE_RATE;
    }

    /** Processes count mono PCM16 samples and returns 16 kHz little-endian PCM16. */
    public byte[] process(short[] input, int count) {
        if (count < 0 || count > input.length) throw new IllegalArgumentException("count");
        if (count == 0) return new byte[0];

        double energy = 0.0;
        double peak = 0.0;
        for (int index = 0; index < count; index++) {
            double sample = input[index] / 32768.0;
            energy += sample * sample;
            peak = Math.max(peak, Math.abs(sample));
        }
        double rms = Math.sqrt(energy / count);
        double targetGain = 1.0;
        if (rms > 0.00003) {
            // E.g. rms 0.01 and peak 0.1 give min(8, 9) = 8, capped to 4; from gain 1 the
            // smoothing below yields 1.3. At or below the rms threshold the target stays 1.
            targetGain = Math.max(1.0, Math.min(4.0, Math.min(0.08 / rms, 0.90 / Math.max(peak, 0.00001))));
        }
        // Quick reaction to potential clipping; smooth approach toward the target gain otherwise.
        gain = targetGain < gain ? targetGain : (gain * 0.90) + (targetGain * 0.10);

        ByteArrayOutputStream output = new ByteArrayOutputStream(count * 2);
        long endPosition = inputPosition + count;
        while (nextPosition <= endPosition - 1L + 0.0000001) {
            double localPosition = nextPosition - inputPosition;
            int index = (int) Math.floor(localPosition);
            double fraction = localPosition - index;
            // A negative index means the position falls between the previous buffer's last sample
            // and input[0], which happens when outputs do not land exactly on the buffer's end.
            double start = index < 0 ? previous : input[Math.min(index, count - 1)];
            double end = input[Math.max(0, Math.min(index + 1, count - 1))];
            int value = (int) Math.round((start + (end - start) * fraction) * gain);
            value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
            output.write(value & 0xFF);
            output.write((value >> 8) & 0xFF);
            nextPosition += step;
        }
        previous = input[count - 1];
        inputPosition = endPosition;
        return output.toByteArray();
    }
}
