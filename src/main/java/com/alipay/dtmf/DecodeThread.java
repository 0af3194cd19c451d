/*
 * Watches a DtmfDecoder and hands its result to the receive handler registered with SonicWaveNFC.
 * While its running flag is set it polls every 100 ms. A decoded result or an elapsed timeout
 * clears the flag and stops RecordController. It then either turns the decoded bytes into text or
 * reports a timeout. The decoder's matchedGroup picks the conversion: raw bytes, lowercase or
 * uppercase hex, or a packed 6-bit alphabet.
 */
package com.alipay.dtmf;

import com.alipay.sonicwavenfc.SonicWaveNFC;

import java.util.Date;

public final class DecodeThread extends Thread {
	private DtmfDecoder decoder;

	protected DecodeThread(DtmfDecoder decoder_t) {
		decoder = decoder_t;
	}

	private boolean running = true;

	private synchronized boolean isRunning() {
		return running;
	}

	public final synchronized void setRunning(boolean run) {
		running = run;
	}

	private void decode() {
		if (SonicWaveNFC.getInstance().getReceiveDataHandler() == null)
			return;
		// Group 0: leading zero bytes are dropped and the rest is copied as is, so decoded 00 00
		// 41 00 yields length 2 with bytes 41 00.
		if (0 == this.decoder.matchedGroup) {
			byte[] data = new byte[64];
			int dataLength = 0;
			for (int i = 0; i < this.decoder.decodedLength; ++i) {
				if (0 != this.decoder.decodedBytes[i] || 0 != dataLength) {
					data[dataLength++] = this.decoder.decodedBytes[i];
				}
			}
			SonicWaveNFC.getInstance().getReceiveDataHandler().onDataReceived(data, dataLength, this.decoder.usingLowBand, this.decoder.meanEnergy);
		} else if (1 == this.decoder.matchedGroup || 2 == this.decoder.matchedGroup) {
			// each byte becomes two hex characters
			byte[] data = new byte[256];
			String chars = 1 == this.decoder.matchedGroup ? "0123456789abcdef" : "0123456789ABCDEF";
			int groupLen = chars.length();
			for (int i = 0; i < this.decoder.decodedLength; ++i) {
				// The high nibble comes first. For example, 0x3A gives '3' then 'a' in group 1, or
				// '3' then 'A' in group 2. The output length is twice decodedLength.
				byte index = (byte) ((this.decoder.decodedBytes[i] >>> 4) & 0x0f);
				data[i << 1] = (byte) (index >= 0 && index < groupLen ? chars.charAt(index) : index);
				index = (byte) (this.decoder.decodedBytes[i] & 0x0f);
				data[(i << 1) + 1] = (byte) (index >= 0 && index < groupLen ? chars.charAt(index) : index);
			}
			SonicWaveNFC.getInstance().getReceiveDataHandler().onDataReceived(data, this.decoder.decodedLength << 1, this.decoder.usingLowBand, this.decoder.meanEnergy);
		}
		if (3 == this.decoder.matchedGroup) {
			// every 3 bytes hold four 6-bit character indices; leading spaces are skipped
			byte[] data = new byte[256];
			String chars = "0123456789abcdefghijklmnopqrstuvwxyz~!@#$%^&*()_+-`';:|/.<>?\\\"X ";
			int groupLen = chars.length();
			int dataLength = 0;
			// Only whole 3-byte groups are read, and a trailing one or two bytes are ignored. The
			// alphabet has 64 entries, so every 6-bit index maps to a character. Bytes 00 10 83
			// give indices 0, 1, 2, 3 and the text "0123".
			for (int i = 0; i < this.decoder.decodedLength / 3; ++i) {
				byte index = (byte) ((this.decoder.decodedBytes[i * 3] >>> 2) & 63);
				byte c = (byte) (index >= 0 && index < groupLen ? chars.charAt(index) : index);
				if (dataLength > 0 || c != ' ') data[dataLength++] = c;
				index = (byte) (((this.decoder.decodedBytes[i * 3] << 4) | ((this.decoder.decodedBytes[i * 3 + 1] >>> 4) & 15)) & 63);
				c = (byte) (index >= 0 && index < groupLen ? chars.charAt(index) : index);
				if (dataLength > 0 || c != ' ') data[dataLength++] = c;
				index = (byte) ((((this.decoder.decodedBytes[i * 3 + 1] << 2) & 63) | ((this.decoder.decodedBytes[i * 3 + 2] >>> 6) & 3)) & 63);
				c = (byte) (index >= 0 && index < groupLen ? chars.charAt(index) : index);
				if (dataLength > 0 || c != ' ') data[dataLength++] = c;
				index = (byte) (this.decoder.decodedBytes[i * 3 + 2] & 63);
				c = (byte) (index >= 0 && index < groupLen ? chars.charAt(index) : index);
				if (dataLength > 0 || c != ' ') data[dataLength++] = c;
			}
			SonicWaveNFC.getInstance().getReceiveDataHandler().onDataReceived(data, dataLength, this.decoder.usingLowBand, this.decoder.meanEnergy);
		}
	}

	/**
	 * Exceptions thrown by the handler are swallowed, so the polling loop keeps running.
	 */
	private static void notifyTimeout()
	{
		try
		{
			if(null==SonicWaveNFC.getInstance().getReceiveDataHandler()) return;
			SonicWaveNFC.getInstance().getReceiveDataHandler().onReceiveDataTimeout();
		}
		catch(final Exception e)
		{
		}
	}

	@Override
	public final void run() {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			boolean decoded = false;
			while (this.isRunning()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}

				try {
					// The flag is cleared and recording is stopped before decode runs, so the
					// handler is only called once the session has ended.
					if (null != this.decoder.decodeAvailable()) {
						decoded = true;

						this.setRunning(false);
						RecordController.getInstance().stop();
						
						this.decode();
						break;
					}
					else if (new Date().getTime() - this.decoder.startTime > this.decoder.timeoutMillis) {
						decoded = true;

						this.setRunning(false);
						RecordController.getInstance().stop();

						notifyTimeout();
						break;
					}
				} catch (Exception e) {
				}
			}

			// Checked and cleared under the lock, so a session started since the loop above ended
			// is left running.
			synchronized (this) {
				if (!decoded && !this.running) {
					this.setRunning(false);
					RecordController.getInstance().stop();
				}
			}
		}
	}
}
