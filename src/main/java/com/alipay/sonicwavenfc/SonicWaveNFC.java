/*
 * Keeps one shared instance with a single DecodeListener slot. Each set call replaces the earlier
 * handler, and get returns whatever was stored last, null included, so the handler can be swapped
 * while the library runs.
 */
package com.alipay.sonicwavenfc;

import com.alipay.dtmf.DecodeListener;

/**
 * Holds the app's receive handler, to which the recorder and the decode thread hand their
 * callbacks.
 */
public final class SonicWaveNFC {
	private static SonicWaveNFC instance;
	private DecodeListener receiveDataHandler = null;

	/**
	 * Created on first call, without synchronization.
	 */
	public static SonicWaveNFC getInstance() {
		if (instance == null)
			instance = new SonicWaveNFC();
		return instance;
	}

	/**
	 * Null when the app has registered none.
	 */
	public final DecodeListener getReceiveDataHandler() {
		return receiveDataHandler;
	}

	public final void setReceiveDataHandler(DecodeListener handler) {
		receiveDataHandler = handler;
	}
}
