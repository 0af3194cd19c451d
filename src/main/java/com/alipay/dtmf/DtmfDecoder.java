/*
 * feed appends samples to one flat buffer, and decodeAvailable consumes them block by block,
 * keeping per channel and band a symbol string and a peak-minus-runner-up strength. Every 16
 * blocks it tests windows that end at the newest block, sized for 8, 15, 16, 24, 32 and 64-byte
 * frames. Each window goes through decodeBand (channel choice and energy gate), then
 * decodeWithHeaders (marker choice by size), then decodeWithMarker (byte rebuild and CRC test). A
 * hit comes back as the shared decodedBytes, described by decodedLength and matchedGroup.
 */
package com.alipay.dtmf;

import com.alipay.checksum.Crc32;

import java.util.Date;

/**
 * Decodes data sent as audio tones.
 * Each block of samples is measured with the 'Goertzel' algorithm at four
 * high-band and four low-band frequencies; the strongest frequency gives one
 * base-4 symbol. Frames are located by their header symbols and checked
 * against a CRC-32.
 */
public final class DtmfDecoder {
	private static DtmfDecoder instance;
    /**
     * Scratch output of selectSymbols: index and energy of the top two tones, -1 and 0 when
     * absent; decodeAvailable reads peakValues right after each call.
     */
    private int[] peakIndices = new int[]{-1, -1};
    private float[] peakValues = new float[2];
    private float[] energies = new float[4];
    /**
     * blockSize is (int)(44100 * 5 / 1000) = 220 samples; nibbleSize (4) serves both as the marker
     * length and as the number of symbols per byte.
     */
    private static int sampleRate = 44100, blockSize = (int) (sampleRate * 5.0D / 1e3), nibbleSize = 4, startIndex = 0, headerLength = (3 * nibbleSize);
    private static int channelCount = 2;
    private static int historySize = 0x100;
    private static int prefixLength = 3 * nibbleSize;
    private static int trailerLength = nibbleSize;
    /**
     * 256 + 12 + 4 = 272 blocks, exactly the window a 64-byte frame needs (256 data, 12 CRC, 4
     * marker symbols).
     */
    private static int maxBlocks = historySize + prefixLength + trailerLength;
    private static int bufferCapacity = 120120;
    
    /**
     * Four-symbol markers that follow the CRC, in three sets for 8, 16, 32 and 64-byte frames.
     */
    private static String header8Primary = "0212";
    private static String header16Primary = "1212";
    private static String header32Primary = "2212";
    private static String header64Primary = "3212";
    private static String header8Secondary = "3200";
    private static String header16Secondary = "3211";
    private static String header32Secondary = "3222";
    private static String header64Secondary = "3233";
    private static String header8Tertiary = "2300";
    private static String header16Tertiary = "2311";
    private static String header32Tertiary = "2322";
    private static String header64Tertiary = "2333";
    private static String header15Marker = "0303";
    private static String header24Marker = "1313";
    private static int digitZero = 0, digitOne = 1, digitTwo = 2, digitThree = 3;
    private static String quaternaryDigits = "0123";
    private static String lowerHexChars = "0123456789abcdef";
    private static String upperHexChars = "0123456789ABCDEF";
    private static String extendedCharset = "0123456789abcdefghijklmnopqrstuvwxyz~!@#$%^&*()_+-`';:|/.<>?\\\"X ";
    /**
     * A frequency's position in its array is the digit it carries, '0' to '3'.
     */
    private static float[] highFreqs = new float[]{17560.0F, 17740.0F, 17920.0F, 18100.0F};
    private static float[] lowFreqs = new float[]{1500.0F, 1700.0F, 1900.0F, 2100.0F};
    private static float[] cosHigh = new float[4];
    private static float[] sinHigh = new float[4];
    private static float[] cosLow = new float[4];
    private static float[] sinLow = new float[4];
    
    /**
     * Per channel and block, the top magnitude minus the runner-up; decodeBand sums these to rate
     * a channel.
     */
    private float[][] highDiffs = new float[channelCount][maxBlocks];
    /**
     * Per channel and block, the winning digit, optionally followed by a runner-up digit.
     */
    private StringBuffer[][] highSymbols = new StringBuffer[channelCount][maxBlocks];
    private float[][] lowDiffs = new float[channelCount][maxBlocks];
    private StringBuffer[][] lowSymbols = new StringBuffer[channelCount][maxBlocks];
    private short[] sampleBuffer = new short[bufferCapacity];
    private int writePos;
    private StringBuffer symbolBuffer = new StringBuffer(2 * maxBlocks + 1);
    private char[] symbolChars = new char[maxBlocks];
    private int blockIndex;
    /**
     * Shared result sized for the largest frame; only the first decodedLength bytes belong to the
     * latest result.
     */
    protected byte[] decodedBytes = new byte[64];
    protected int decodedLength;
    /**
     * 0 primary, 1 secondary, 2 tertiary, 3 the 15 or 24-byte marker.
     */
    protected int matchedGroup;
    private float threshold = 12.0F;
    protected float meanEnergy = 0.0F;
    protected boolean usingLowBand = false;
    private DecodeThread decodeThread = null;

    protected int timeoutMillis;
    protected long startTime;        
    
    public static DtmfDecoder getInstance() {
        if (instance == null) 
            instance = new DtmfDecoder();
        return instance;
    }
  
    

	/**
	 * Precomputes 2cos(2πf/44100) and 2sin(2πf/44100) for all eight tones and gives every channel
	 * and block two reusable symbol buffers.
	 */
	public DtmfDecoder() {
		int k;
        for (k = 0; k < 4; k++)
            cosHigh[k] = (float) (2.0D * Math.cos(6.283185307179586D * highFreqs[k] / sampleRate));

        for (k = 0; k < 4; k++)
            sinHigh[k] = (float) (2.0D * Math.sin(6.283185307179586D * highFreqs[k] / sampleRate));

        for (k = 0; k < 4; k++)
            cosLow[k] = (float) (2.0D * Math.cos(6.283185307179586D * lowFreqs[k] / sampleRate));

        for (k = 0; k < 4; k++)
            sinLow[k] = (float) (2.0D * Math.sin(6.283185307179586D * lowFreqs[k] / sampleRate));

        threshold=12.0F;
        int i;
        for (i = 0; i < channelCount; i++) {
            for (int j = 0; j < maxBlocks; j++) {
                highSymbols[i][j] = new StringBuffer(4);
                lowSymbols[i][j] = new StringBuffer(4);
            }

        }       
	}

	/**
	 * Runs the Goertzel recurrence s0 = x + 2cos(w)*s1 - s2 over blockSize samples from offset and
	 * returns that frequency's magnitude divided by blockSize.
	 */
	private static float goertzelMagnitude(short[] buffer, int offset, float cosCoeff, float sinCoeff) {
        float s0 = 0.0F, s1 = 0.0F, s2 = 0.0F;
        int end = offset + blockSize;
        for (int i = offset; i < end; i++) {
            s0 = buffer[i] + cosCoeff * s1 - s2;
            s2 = s1;
            s1 = s0;
        }

        // Halving the stored 2cos and 2sin gives cos(w)*s1 - s2 and sin(w)*s1, the real and
        // imaginary parts.
        float real = 0.5F * cosCoeff * s1 - s2;
        float imag = 0.5F * sinCoeff * s1;
        return (float) Math.sqrt(real * real + imag * imag) / blockSize;
    }
	
	/**
	 * Writes the strongest digit, then the runner-up when the top value is under twice it:
	 * energies {10, 30, 18, 2} give "12", {10, 40, 18, 2} give "1". Ties go to the lower index
	 * because comparisons are strict.
	 */
	private static StringBuffer selectSymbols(float[] energies, int[] peakIndices, float[] peakValues, StringBuffer out) {
        out.setLength(0);
        peakIndices[1] = -1;
        peakIndices[0] = -1;
        peakValues[1] = 0.0F;
        peakValues[0] = 0.0F;

        int idx;
        for (idx = 0; idx < 4; idx++) {
            if (energies[idx] > peakValues[0]) {
                peakValues[0] = energies[idx];
                peakIndices[0] = idx;
            }
        }

        for (idx = 0; idx < 4; idx++) {
            if (energies[idx] > peakValues[1] && idx != peakIndices[0]) {
                peakValues[1] = energies[idx];
                peakIndices[1] = idx;
            }
        }

        // No energy above zero, as in a silent block: the symbol reads '0' and the strength is 0.
        if (peakIndices[0] == -1) {
            return out.append('0');
        } else {
            out.append(quaternaryDigits.charAt(peakIndices[0]));
            if (peakValues[0] < peakValues[1] * 2.0F && peakIndices[1] != -1) {
                out.append(quaternaryDigits.charAt(peakIndices[1]));
            }

            return out;
        }
    }
	
	/**
	 * Processes every complete, unprocessed block and returns decodedBytes as soon as a window
	 * decodes, otherwise null.
	 */
	protected final byte[] decodeAvailable() {
        // Block b is taken only when writePos ≥ b * 440 + 880, one block beyond the 440 samples it
        // reads.
        while (blockIndex < maxBlocks && writePos - (blockIndex * blockSize << 1) >= 4 * blockSize) {
            for (int ch = 0; ch < channelCount; ch++) {
                int base = ch * blockSize;

                try {
                    int i;
                    for (i = 0; i < 4; i++) {
                        // Channel ch reads the 220 samples at offset ch * 220 inside the block's
                        // 440.
                        energies[i] = goertzelMagnitude(sampleBuffer, (blockIndex * blockSize << 1) + base, cosHigh[i], sinHigh[i]);
                    }

                    selectSymbols(energies, peakIndices, peakValues, highSymbols[ch][blockIndex]);
                    // A clear single tone scores high; two equal tones score 0.
                    highDiffs[ch][blockIndex] = peakValues[0] - peakValues[1];
                    for (i = 0; i < 4; i++) {
                        energies[i] = goertzelMagnitude(sampleBuffer, (blockIndex * blockSize << 1) + base, cosLow[i], sinLow[i]);
                    }

                    selectSymbols(energies, peakIndices, peakValues, lowSymbols[ch][blockIndex]);
                    lowDiffs[ch][blockIndex] = peakValues[0] - peakValues[1];
                } catch (Exception ex) {
                }
            }

            blockIndex++;
            // Windows are tested when blockIndex reaches 16, 32, 48 and so on; windowIdx is then
            // the bytes a window could hold, e.g. blockIndex 48 gives 8.
            int windowPos = (blockIndex - 3 * nibbleSize - nibbleSize) % (4 * nibbleSize);
            int windowIdx = (blockIndex - 3 * nibbleSize - nibbleSize) / nibbleSize;
            if (windowPos == 0) {
                int[] groups = new int[]{8, 15, 16, 24, 32, 64};
                for (int g = 0; g < groups.length; g++) {
                    if (windowIdx >= groups[g]) {
                        // The window starts at (windowIdx - g) * 4 and spans 4g + 16 blocks,
                        // ending at blockIndex: blockIndex 48 with g = 8 covers blocks 0 to 47.
                        // The high band is tried first.
                        if (decodeBand(windowIdx - groups[g] << 2, (groups[g] << 2) + 3 * nibbleSize + nibbleSize, highDiffs, highSymbols) != null) {                        
                            return decodedBytes;
                        }

                        if (decodeBand(windowIdx - groups[g] << 2, (groups[g] << 2) + 3 * nibbleSize + nibbleSize, lowDiffs, lowSymbols) != null) {
                            return decodedBytes;
                        }
                    }
                }
            }
        }
        
        // Reaching block 272 means the buffer was full, so rewinding lets feed accept samples
        // again.
        if (blockIndex >= maxBlocks) {
            blockIndex = 0;
            writePos = 0;
            decodedLength = 0;
        }
        return null;
    }
	
	/**
	 * Keeps the channel with the strictly larger summed strength, channel 0 by default, and
	 * decodes only if the mean passes the gate.
	 */
	private byte[] decodeBand(int start, int length, float[][] diffs, StringBuffer[][] symbols) {
        int selectedChannel = 0;
        float bestEnergy = 0.0F;

        float sum;
        for (int ch = 0; ch < channelCount; ch++) {
            sum = 0.0F;

            for (int i = 0; i < length; i++) {
                sum += diffs[ch][start + i];
            }

            if (sum > bestEnergy) {
                bestEnergy = sum;
                selectedChannel = ch;
            }
        }

        meanEnergy = bestEnergy / length;
        usingLowBand = lowDiffs == diffs;
        // With the default 12 the low band needs 5 * 12 = 60, which is raised to 120.
        float threshold = usingLowBand ? 5.0F * getThreshold() : getThreshold();
        if (usingLowBand && threshold < 120.0F) {
            threshold = 120.0F;
        }

        if (meanEnergy < threshold) {
            return null;
        } else {
            int k;
            for (k = 0; k < length; k++) {
                symbolChars[k] = symbols[selectedChannel][start + k].charAt(0);
            }

            if (decodeWithHeaders(symbolChars, length) != null) {
                return decodedBytes;
            } else {
                // If the winners fail, each block in turn tries its runner-up digit while the
                // others keep theirs, so at most one symbol is substituted.
                for (k = 0; k < length; k++) {
                    char keep = symbolChars[k];

                    for (int alt = 1; alt < symbols[selectedChannel][start + k].length(); ++alt) {
                        symbolChars[k] = symbols[selectedChannel][start + k].charAt(alt);
                        if (decodeWithHeaders(symbolChars, length) != null) {
                            return decodedBytes;
                        }
                    }

                    symbolChars[k] = keep;
                }

                return null;
            }
        }
    }
	
	/**
	 * Derives the frame size (length - 16) / 4, stores it in decodedLength, and tries that size's
	 * markers.
	 */
	private byte[] decodeWithHeaders(char[] chars, int length) {
        symbolBuffer.setLength(0);
        // Writing the window twice lets a frame wrap from the window's end to its start, so the
        // marker may sit anywhere.
        symbolBuffer.append(chars, 0, length);
        symbolBuffer.append(chars, 0, length);
        String primary = null;
        String secondary = null;
        String tertiary = null;
        String marker = null;
        switch ((length - 3 * nibbleSize - nibbleSize) / nibbleSize) {
            case 8:
                primary = header8Primary;
                secondary = header8Secondary;
                tertiary = header8Tertiary;
                decodedLength = 8;
                break;
            case 15:
                marker = header15Marker;
                decodedLength = 15;
                break;
            case 16:
                primary = header16Primary;
                secondary = header16Secondary;
                tertiary = header16Tertiary;
                decodedLength = 16;
                break;
            case 24:
                marker = header24Marker;
                decodedLength = 24;
                break;
            case 32:
                primary = header32Primary;
                secondary = header32Secondary;
                tertiary = header32Tertiary;
                decodedLength = 32;
                break;
            default:
                primary = header64Primary;
                secondary = header64Secondary;
                tertiary = header64Tertiary;
                decodedLength = 64;
        }

        byte[] result = null;        
        // Order is secondary, tertiary, the 15/24 marker, then primary; the first whose CRC passes
        // wins.
        if (secondary != null) {
            result = decodeWithMarker(length, secondary);
        }

        if (result != null) {
            matchedGroup = 1;
            return result;
        }       
        if (tertiary != null) {
            result = decodeWithMarker(length, tertiary);
        }

        if (result != null) {
            matchedGroup = 2;
            return result;
        }
        
        if (marker != null) {
            result = decodeWithMarker(length, marker);
        }

        if (result != null) {
            matchedGroup = 3;
            return result;
        }       
        
        if (primary != null) {
            result = decodeWithMarker(length, primary);
        }

        if (result != null) {
            matchedGroup = 0;
            return result;
        } else {
            return null;
        }
    }
	
	/**
	 * For each occurrence of marker before 2 * length, rebuilds bytes from the 4 * decodedLength
	 * symbols before the 12 CRC symbols and returns at the first CRC match.
	 */
	private byte[] decodeWithMarker(int length, String marker) {
        int idx = 0;

        while (true) {
            if (idx < length << 1 && (idx = symbolBuffer.indexOf(marker, idx)) != -1 ) { 
                // Positions up to 4 * decodedLength + 12 leave no room for data and CRC; a frame
                // starting at 0 is found in the second copy.
                if (idx > (decodedLength << 2) + 3 * nibbleSize) {
                    int padding = idx - (decodedLength << 2) - 3 * nibbleSize;
                    int base = idx - 3 * nibbleSize;

                    // Four digits per byte, most significant first: 1, 2, 3, 0 give 64 + 32 + 12 +
                    // 0 = 108.
                    for (int i = 0; i < decodedLength; i++) {
                        int q0 = quaternaryDigits.indexOf(symbolBuffer.charAt(padding + (i << 2)));
                        int q1 = quaternaryDigits.indexOf(symbolBuffer.charAt(padding + (i << 2) + 1));
                        int q2 = quaternaryDigits.indexOf(symbolBuffer.charAt(padding + (i << 2) + 2));
                        int q3 = quaternaryDigits.indexOf(symbolBuffer.charAt(padding + (i << 2) + 3));
                        decodedBytes[i] = (byte) (q0 << 6 | q1 << 4 | q2 << 2 | q3);
                    }

                    // the 12 symbols before the marker carry the low 24 bits of the CRC-32
                    int crc = computeCrc(decodedBytes, decodedLength);
                    // Symbol base + j minus 48 (the code of '0') must equal CRC bits 23 - 2j and
                    // 22 - 2j.
                    if (symbolBuffer.charAt(base) - 48 == (crc >>> 22 & 3) 
                        && symbolBuffer.charAt(base + 1) - 48 == (crc >>> 20 & 3)
                        && symbolBuffer.charAt(base + 2) - 48 == (crc >>> 18 & 3)
                        && symbolBuffer.charAt(base + 3) - 48 == (crc >>> 16 & 3)
                        && symbolBuffer.charAt(base + 4) - 48 == (crc >>> 14 & 3)
                        && symbolBuffer.charAt(base + 5) - 48 == (crc >>> 12 & 3)
                        && symbolBuffer.charAt(base + 6) - 48 == (crc >>> 10 & 3)
                        && symbolBuffer.charAt(base + 7) - 48 == (crc >>> 8 & 3)
                        && symbolBuffer.charAt(base + 8) - 48 == (crc >>> 6 & 3) 
                        && symbolBuffer.charAt(base + 9) - 48 == (crc >>> 4 & 3) 
                        && symbolBuffer.charAt(base + 10) - 48 == (crc >>> 2 & 3)
                        && symbolBuffer.charAt(base + 11) - 48 == (crc & 3)) {                        
                        return decodedBytes;
                    }
                }

                ++idx;
                continue;
            }
            return null;
        }
    }
	
	
	private static int computeCrc(byte[] data, int length) {		
		return Crc32.crc32(data, 0, length);
    }

    /**
     * Copies up to count samples from the start of audio and returns false only when the buffer is
     * already full; any excess is discarded.
     */
    public final boolean feed(short[] audio, int count) {
        int pos = writePos;
        int space = bufferCapacity - pos;
        if (space <= 0) {
            return false;
        } else {
            if (space > count) {
                space = count;
            }

            System.arraycopy(audio, 0, sampleBuffer, pos, space);
            // Advancing only if writePos still holds its entry value keeps a reset by start, stop
            // or decodeAvailable during the copy from being undone.
            if (pos == writePos) {
                writePos += space;
            }

            return true;
        }
    }
	    
    //default values 12
    private float getThreshold() {
        return threshold;
    }
    /**
     * The low band uses five times this value, but never less than 120.
     */
    public final void setThreshold(float value) {
        threshold = value;
    }
    
    /**
     * Resets the buffer positions, records the timeout in milliseconds and the start time, and
     * marks the worker running; the thread is created only on the first call.
     */
    public final void start(int timeout) {
        blockIndex = 0;
        writePos = 0;
        timeoutMillis=timeout*1000;
        startTime = (new Date()).getTime();
        if (decodeThread == null) {
        	decodeThread = new DecodeThread(this);
        	decodeThread.start();        	
        }
        decodeThread.setRunning(true);
    }
    
    /**
     * Resets the buffer positions; the thread object is kept for the next start.
     */
    public final void stop() {
        blockIndex = 0;
        writePos = 0;
        if (decodeThread != null)
        	decodeThread.setRunning(false);
    }
    
    
    
    
}
