package com.cytezo.sdk.audio;

/**
 * Holds a buffer of raw audio samples and the number of valid samples in it.
 * 
 */
public class AudioData {
	/**
	 * Only the first _dataLength entries of _rawData hold valid samples.
	 */
	private short[] _rawData = null;
	private int		_dataLength = 0;
	
	public AudioData(short[] data, int dataLength) {
		_rawData = data;
		_dataLength = dataLength;
	}
	
	public void setDataLength(int dataLength) {
		_dataLength = dataLength;
	}
	
	public int getDataLength() {
		return _dataLength;
	}
	
	public void setRawData(short[] rawData) {
		_rawData = rawData;
	}
	
	public short[] getRawData() {
		return _rawData;
	}
}
