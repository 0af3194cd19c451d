/*
 * Runs a long-lived background thread that records mono PCM audio from the source set in
 * RecordController and hands each block to the DtmfDecoder singleton. The thread checks its
 * running flag every 100 ms. While the flag is set, it opens an AudioRecord, turns off the
 * platform audio effects, throws away a warm-up stretch, then feeds reads to the decoder until the
 * flag clears or a read fails. It then stops and releases the recorder. Other threads toggle the
 * flag through synchronized accessors, so one thread serves many recording sessions.
 */
package com.alipay.dtmf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

/**
 * 录音器。录音出来的声音数据写入DtmfDecoder单例。
 */
public final class AudioRecordThread extends Thread {
    /**
     * Fixed number of shorts asked for per read: 1024 * 16 = 16384. It does not depend on the
     * AudioRecord internal buffer size worked out in run.
     */
    private static int bufferSize = 1024 * 16;
    private RecordController controller;
    private short[] buffer = new short[bufferSize];

    private boolean running = true;

    private synchronized boolean isRunning() {
        return this.running;
    }

   public final synchronized void setRunning(boolean run) {
        this.running = run;
    }

    public AudioRecordThread(RecordController controller_t) {
        this.controller = controller_t;
    }

    @Override
    public final void run() {
        final int channel = AudioFormat.CHANNEL_IN_MONO;
        int encoding = 0;
        int buffSize = 0;
        try {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
            // getMinBufferSize returns a negative error code when the rate, channel and encoding
            // combination is not supported, and that is what triggers the 8-bit retry below.
            buffSize = AudioRecord.getMinBufferSize(
                    RecordController.sampleRate, channel,
                    encoding);
            if (buffSize < 0) {
                encoding = AudioFormat.ENCODING_PCM_8BIT;
                buffSize = AudioRecord.getMinBufferSize(
                        RecordController.sampleRate, channel,
                        encoding);
            }
            if (buffSize < 0) {
                encoding = AudioFormat.ENCODING_PCM_16BIT;
            }

            // In 16-bit mode the byte count must be even, so an odd size such as 3529 becomes
            // 3530. 8-bit sizes are left as they are.
            if (buffSize % ((AudioFormat.ENCODING_PCM_8BIT == encoding) ? 1 : 2) != 0) {
                buffSize++;
            }
            if (buffSize < 4096)
                buffSize = 4096;
        } catch (Exception e) {
        }

        while (true) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            // Idle poll: while the flag is cleared the thread only sleeps 100 ms and checks again,
            // so no recorder is held between sessions.
            if (!isRunning())
                continue;

            Log.d("SonicWaveNFC", ".AudioRecord encoding:" + encoding + " minsize:" + buffSize);

            int samples = 0;
            int bufferReadResult = 0;
            AudioRecord audioRecord = null;
            try {
                // A fresh AudioRecord is opened for each session, using the controller's current
                // source and channel configuration.
                audioRecord = new AudioRecord(this.controller.audioSource,
                        RecordController.sampleRate, this.controller.channelConfig, encoding,
                        buffSize);
                
                RecordController.disableEffects(audioRecord);

                audioRecord.startRecording();

                // skip some samples for stabilizing
                samples = 7350;
                // 7350 samples at 44100 Hz is about 167 ms. A failed read ends the warm-up early,
                // and the next loop then reads again.
                while (isRunning() && samples > 0) {
                    bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

                    if (bufferReadResult < 0)
                        break;
                    samples -= bufferReadResult;
                }

                while (isRunning() && (bufferReadResult = audioRecord.read(buffer, 0,
                        bufferSize)) > 0) {
                    // When feed returns true the next block is read at once. Otherwise the thread
                    // waits 100 ms before reading again.
                    if (DtmfDecoder.getInstance().feed(buffer, bufferReadResult))
                        continue;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SonicWaveNFC", e.toString());
            }

            // Stop and release each sit in their own try, so a failing stop still lets the
            // recorder be released.
            if (null != audioRecord) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                }
            }
            if (null != audioRecord) {
                try {
                    audioRecord.release();
                } catch (Exception e) {
                }
            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }
}
