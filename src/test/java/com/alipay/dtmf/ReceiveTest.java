/*
 * Each test builds a frame of tone samples with frame(), or silence, and serves it endlessly
 * through ShadowAudioRecord with loop(). It then starts RecordController and DtmfDecoder and reads
 * the listener's callbacks, turned into strings, from a queue. Polling with timeouts keeps the
 * test thread apart from the library's threads. Tests that change shared decoder or recorder
 * settings put them back afterwards.
 */
package com.alipay.dtmf;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaRecorder;

import com.alipay.sonicwavenfc.SonicWaveNFC;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

/**
 * Plays frames into the library's AudioRecord as a sender would and checks what the app's
 * listener is told. The library's threads and singletons outlive each test.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    /**
     * Tone for each symbol value 0 to 3. Frames played in this band come back with usingLowBand
     * false, as the "high:" results show.
     */
    private static final float[] HIGH = {17560.0F, 17740.0F, 17920.0F, 18100.0F};
    private static final float[] LOW = {1500.0F, 1700.0F, 1900.0F, 2100.0F};
    /**
     * Holds 64 characters, so a character's index is its 6-bit code in sixBit. Space is 63, the
     * last.
     */
    private static final String TEXT_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz~!@#$%^&*()_+-`';:|/.<>?\\\"X ";
    /**
     * The expected results drop the two leading zero bytes but keep the inner zero, the 1 and
     * 0xAB.
     */
    private static final byte[] RAW = {0, 0, 'h', 'i', 0, '!', 1, (byte) 0xAB};

    /**
     * Filled on library threads and drained here with timeouts. A new queue is made for every
     * test.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void registerListener() {
        // Replaces the listener from the previous test, so callbacks land in this test's queue.
        SonicWaveNFC.getInstance().setReceiveDataHandler(new DecodeListener() {
            public void onReceiveDataStarted() {
                events.add("started");
            }

            public void onDataReceived(byte[] data, int len, boolean usingLowBand, double confidence) {
                events.add((usingLowBand ? "low:" : "high:") + new String(data, 0, len, ISO_8859_1));
            }

            public void onReceiveDataTimeout() {
                events.add("timeout");
            }

            public void OnReceiveDataInfo(String strInfo) {
            }
        });
    }

    @Test
    public void receivesFrameFromMicrophone() throws Exception {
        // 8 bytes give 32 symbols, plus 12 CRC symbols and the 4-symbol header. That makes 48
        // symbols, or 21120 samples.
        assertEquals("high:hi\0!\1\u00AB", receive(frame(RAW, "0212", HIGH, 3000, 0), 5));
    }

    @Test
    public void decodesEachPayloadForm() throws Exception {
        byte[] bytes = new byte[64];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 37 + 0xA5);
        byte[] b16 = Arrays.copyOf(bytes, 16), b32 = Arrays.copyOf(bytes, 32);
        // Header 3211 with 16 bytes is reported as lowercase hex. Header 2322 below, in the low
        // band, gives uppercase hex. Header 3212 passes 64 bytes through unchanged.
        assertEquals("high:" + hex(b16), receive(frame(b16, "3211", HIGH, 3000, 0), 5));
        assertEquals("low:" + hex(b32).toUpperCase(), receive(frame(b32, "2322", LOW, 3000, 0), 5));
        assertEquals("high:" + new String(bytes, ISO_8859_1), receive(frame(bytes, "3212", HIGH, 3000, 0), 5));
        // Header 0303 carries 6-bit text. Padding on the left with spaces to 20 characters makes
        // 15 bytes, and the padding does not appear in the result.
        assertEquals("high:sound 2 you!", receive(frame(sixBit(String.format("%20s", "sound 2 you!")), "0303", HIGH, 3000, 0), 5));
        assertEquals("low:<x> 42 ~ 0", receive(frame(sixBit(String.format("%32s", "<x> 42 ~ 0")), "1313", LOW, 3000, 0), 5));
    }

    @Test
    public void decodesSamplesFedByTheApp() throws Exception {
        // Over five repeats of the 21120-sample frame, so at least one whole copy is present
        // wherever it starts.
        short[] samples = new short[120120];
        loop(frame(RAW, "0212", HIGH, 3000, 0)).readInShortArray(samples, 0, samples.length, true);
        // No recorder runs here. The decoder must be started before feed so that the samples the
        // app supplies are decoded.
        DtmfDecoder.getInstance().start(5);
        DtmfDecoder.getInstance().feed(samples, samples.length);
        assertEquals("high:hi\0!\1\u00AB", events.poll(10, SECONDS));
    }

    @Test
    public void timesOutWithoutMatchingFrame() throws Exception {
        // Looped silence has no frame, so the decoder gives up after its 1-second timeout.
        assertEquals("timeout", receive(new short[440], 1));
        // XOR with 1 flips the lowest CRC bit, so the frame fails its check and also times out.
        assertEquals("timeout", receive(frame(RAW, "0212", HIGH, 3000, 1), 1));
    }

    @Test
    public void thresholdDecidesWhetherWeakSignalDecodes() throws Exception {
        // A tone of amplitude 20 measures at most half that, 10.
        short[] weak = frame(RAW, "0212", HIGH, 20, 0);
        try {
            // 12 is above the 10 measured, so nothing decodes. At 4 the same samples decode.
            DtmfDecoder.getInstance().setThreshold(12.0F);
            assertEquals("timeout", receive(weak, 1));
            DtmfDecoder.getInstance().setThreshold(4.0F);
            assertEquals("high:hi\0!\1\u00AB", receive(weak, 5));
        } finally {
            // The decoder singleton keeps this value for later tests, so it is restored whatever
            // happens.
            DtmfDecoder.getInstance().setThreshold(12.0F);
        }
    }

    @Test
    public void stopSilencesSessionAndNextStartOpensChosenSource() throws Exception {
        ShadowAudioRecord.setSource(loop(new short[440]));
        RecordController.getInstance().start();
        DtmfDecoder.getInstance().start(1);
        DtmfDecoder.getInstance().stop();
        RecordController.getInstance().stop();
        assertEquals("started", events.poll(1, SECONDS));
        // After stop, not even the 1-second timeout may be reported.
        assertNull(events.poll(2, SECONDS));

        AudioRecordSource frame = loop(frame(RAW, "0212", HIGH, 3000, 0)), silence = loop(new short[440]);
        // Only a recorder opened with VOICE_RECOGNITION hears the frame, so a decode proves the
        // next start used the chosen source.
        ShadowAudioRecord.setSourceProvider(record ->
                record.getAudioSource() == MediaRecorder.AudioSource.VOICE_RECOGNITION ? frame : silence);
        RecordController.getInstance().setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        try {
            assertEquals("high:hi\0!\1\u00AB", startAndWait(5));
        } finally {
            RecordController.getInstance().setAudioSource(MediaRecorder.AudioSource.MIC);
        }
    }

    private String receive(short[] frame, int timeout) throws InterruptedException {
        ShadowAudioRecord.setSource(loop(frame));
        return startAndWait(timeout);
    }

    private String startAndWait(int timeout) throws InterruptedException {
        RecordController.getInstance().start();
        DtmfDecoder.getInstance().start(timeout);
        // "started" must come within 1 second. The result then has timeout plus 5 seconds, and
        // poll gives null if nothing arrives.
        assertEquals("started", events.poll(1, SECONDS));
        return events.poll(timeout + 5, SECONDS);
    }

    /**
     * One frame as a sender plays it: four base-4 symbols a payload byte, the low 24 bits of its
     * CRC-32 (flipped by crcError), then the header; each symbol is 440 samples of one tone.
     */
    private static short[] frame(byte[] payload, String header, float[] band, int amplitude, int crcError) {
        CRC32 crc = new CRC32();
        crc.update(payload);
        StringBuilder symbols = new StringBuilder();
        for (byte b : payload) {
            // Most significant pair first: 'h' (0x68) becomes symbols 1, 2, 2, 0.
            for (int shift = 6; shift >= 0; shift -= 2) symbols.append((b >> shift) & 3);
        }
        // Shifts 22 down to 0 give 12 symbols covering 24 bits. crcError is applied before
        // shifting, so 1 flips the last symbol's low bit.
        for (int shift = 22; shift >= 0; shift -= 2) symbols.append(((crc.getValue() ^ crcError) >> shift) & 3);
        symbols.append(header);
        short[] samples = new short[symbols.length() * 440];
        for (int i = 0; i < samples.length; i++) {
            float freq = band[symbols.charAt(i / 440) - '0'];
            // i counts samples across the whole frame, so each symbol lasts 440 samples (10 ms at
            // 44100 Hz) and the phase carries on from one symbol to the next.
            samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * freq * i / 44100));
        }
        return samples;
    }

    /** Plays the samples over and over, as the sender loops its frame. */
    private static AudioRecordSource loop(short[] samples) {
        // Held in an array so the anonymous source can advance it, letting each read continue
        // where the last one stopped.
        int[] pos = {0};
        return new AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean isBlocking) {
                // The modulo wraps to the start, so reads of any size repeat the frame seamlessly.
                for (int i = 0; i < size; i++) audio[offset + i] = samples[pos[0]++ % samples.length];
                return size;
            }
        };
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // %02x formats a negative byte in its own width, so (byte) 0xA5 becomes "a5".
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** Packs four 6-bit character indices into every three bytes. */
    private static byte[] sixBit(String text) {
        // Three bytes for every whole group of four characters, for example 20 characters become
        // 15 bytes. Leftover characters are ignored.
        byte[] out = new byte[text.length() / 4 * 3];
        for (int g = 0; g < out.length / 3; g++) {
            int v = 0;
            // Four spaces give 63 four times, so v is 0xFFFFFF and the bytes are FF FF FF.
            for (int k = 0; k < 4; k++) v = v << 6 | TEXT_CHARS.indexOf(text.charAt(4 * g + k));
            // Written high byte first, so the first character fills the top six bits.
            out[3 * g] = (byte) (v >> 16);
            out[3 * g + 1] = (byte) (v >> 8);
            out[3 * g + 2] = (byte) v;
        }
        return out;
    }
}
