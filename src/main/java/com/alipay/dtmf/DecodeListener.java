/*
 * Callbacks for reception start, decoded data with band and confidence, timeout, and status text.
 */
package com.alipay.dtmf;

public interface DecodeListener {
	public void onReceiveDataStarted();
	public void onDataReceived(byte[] data, int len, boolean usingLowBand, double confidence) ;
    public void onReceiveDataTimeout() ;
    public void OnReceiveDataInfo(String strInfo);
}
