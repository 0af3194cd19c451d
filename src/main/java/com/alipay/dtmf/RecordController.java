/*
 * Lazily created singleton that owns the single AudioRecordThread and the audio source and channel
 * settings that thread reads when it opens each recording. start creates and launches the thread
 * on first use, notifies the receive handler and sets the thread running. stop only clears that
 * flag and leaves the thread alive for reuse. disableEffects turns off echo cancellation, gain
 * control and noise suppression on a recorder's session.
 */
package com.alipay.dtmf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.alipay.sonicwavenfc.SonicWaveNFC;

/**
 * 录音管理器，只需要启动一次，反复使用。
 * */
public final class RecordController {
	private static RecordController instance;
	protected static int sampleRate = 44100;
	public static RecordController getInstance() {
		if (instance == null) {
			instance = new RecordController();
		}
		return instance;
	}

	/**
	 * A new source takes effect at the next recording session, because the thread reads it only
	 * when it creates an AudioRecord.
	 */
	public final void setAudioSource(int audioSource_t)
	{
		this.audioSource = audioSource_t;
	}

	protected int audioSource = MediaRecorder.AudioSource.MIC;
	protected int channelConfig = AudioFormat.CHANNEL_IN_MONO;

	private void reset() {
		this.audioSource = MediaRecorder.AudioSource.MIC;
		this.channelConfig = AudioFormat.CHANNEL_IN_MONO;
	}

	private void configure(int audioSource_t, int channelConfig_t) {
		this.audioSource = audioSource_t;
		this.channelConfig = channelConfig_t;
	}

	// 关闭回声消除、自动增益控制和降噪
	public static void disableEffects(final AudioRecord recorder)
	{
		// The audiofx effect classes need API 16, so older devices keep whatever effects are
		// active.
		if( Build.VERSION.SDK_INT < 16 ) return;
		try
		{
			final int id = recorder.getAudioSessionId();
			//if the acoustic echo canceler is available and enabled, disable it
			AcousticEchoCanceler canceler;
			// Each effect has its own try, so a failure on one still lets the others be turned
			// off. An effect is switched off only when it is available and currently enabled.
			if (AcousticEchoCanceler.isAvailable()
					&& (canceler = AcousticEchoCanceler.create(id)).getEnabled()) {
				canceler.setEnabled(false);
			}
		}catch(Exception e){}
		//and the same for the AutomaticGainControl
		try
		{
			final int id = recorder.getAudioSessionId();
			AutomaticGainControl control;
			if (AutomaticGainControl.isAvailable()
					&& (control = AutomaticGainControl.create(id)).getEnabled()) {
				control.setEnabled(false);
			}
		}
		catch(Exception e){}
		try
		{
			final int id= recorder.getAudioSessionId();
			if(!NoiseSuppressor.isAvailable()) return;
			NoiseSuppressor suppressor;
			if ((suppressor = NoiseSuppressor.create(id)).getEnabled()) {
				suppressor.setEnabled(false);
			}
		}
		catch(Exception e){}
	}

	private AudioRecordThread recordThread = null;

	protected RecordController() {
	}

	/**
	 * 打开录音设备。如果已经启动，调用此方法也不会发生任何变化。但内部实现上会通知正在录制的类
	 * */
	public final void start() {
		if (null == this.recordThread) {
			this.recordThread = new AudioRecordThread(this);
			this.recordThread.start();
		}
		if(null!=SonicWaveNFC.getInstance().getReceiveDataHandler()) SonicWaveNFC.getInstance().getReceiveDataHandler().onReceiveDataStarted();
		// Once the flag is set, the thread's next 100 ms poll opens a new recorder. A repeated
		// start creates no second thread but does notify the handler again.
		this.recordThread.setRunning(true);
	}

	/**
	 * 关闭录音设备。如果已经关闭，调用此方法也不会发生任何变化
	 * */
	public final void stop() {
		if (null != this.recordThread)
			this.recordThread.setRunning(false);
	}
}
