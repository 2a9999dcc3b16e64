/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread and writes it as a mu-law
 * WAVE stream through MulawCompressionStream into the given output stream, or into a file on
 * external storage when none is given. prepare() starts that thread, which blocks on syncObject
 * until startRecording() sets isRecording and notifies it, or until close() clears shouldContinue
 * so it exits without recording. When stopRecording() or close() clears isRecording, the thread
 * releases the AudioRecord and notifies syncObject; both methods wait up to one second for that.
 * Errors and auto-stop events are posted through a Handler to the RequestCallback.
 */
package com.cytezo.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.request.RequestCallback;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class AudioRecorder implements Runnable {
    private final int FREQUENCY;

	private final int CHANNEL_CONFIG;

	private final int AUDIO_ENCODING;

	private boolean isRecording;

	/**
	 * Monitor shared by the recording thread and the control methods; it guards isRecording and
	 * carries the wake-ups in both directions.
	 */
	private final Object syncObject;

	private final String TAG;

	private int bufferRead;

	private AudioRecord recordInstance;

	private int bufferSize;

	private short[] tempBuffer;

	private OutputStream baseOutputStream;

	private boolean _autoStop;

	/**
	 * Cleared only by close(), so a recording thread still waiting for startRecording() skips
	 * capture entirely.
	 */
	private boolean shouldContinue;

	private Logger _logger;

	private RequestCallback _rCallback;
	
	private Handler _handler;
	
	/**
	 * Starts the silence timer once capture begins; on its own it does not make the per-buffer
	 * auto-stop check report anything.
	 */
	private boolean _doSilenceAutostop;
		
	private Thread silenceTimer;
	
	private int silenceTimeout;
	
	private final boolean IS_DEBUG;

	/**
	 * The Handler is bound to the calling thread's looper, so every callback and log the recording
	 * thread posts runs on the constructing thread.
	 */
	public AudioRecorder(OutputStream os) throws IllegalStateException {
		FREQUENCY = 16000;
		CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
		isRecording = false;
		syncObject = new Object();
		TAG = "ME-3 AudioRecorder";
		bufferRead = 0;
		recordInstance = null;
		bufferSize = 1000;
		tempBuffer = new short[bufferSize];
		_autoStop = false;
		shouldContinue = true;
		IS_DEBUG = false;
		_logger = new Logger(TAG, true);
		_rCallback = null;
		_handler = null;
		_doSilenceAutostop = false;
		silenceTimer = null; // created when the recording thread runs
		silenceTimeout = 5000;

		bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL_CONFIG, AUDIO_ENCODING);

		// The minimum buffer size reported by the platform is raised to at least 16384; tempBuffer
		// is then sized to the same number of shorts.
		if (bufferSize < 16384) {
			bufferSize = 16384;
		}
		tempBuffer = new short[bufferSize];

		baseOutputStream = os;
		
		_handler = new Handler(Looper.myLooper());

		recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL_CONFIG, AUDIO_ENCODING,
				bufferSize);

		// An AudioRecord that failed to initialize makes construction fail, so any instance that
		// exists started with a usable recorder.
		if (recordInstance != null && recordInstance.getState() == AudioRecord.STATE_UNINITIALIZED) {
			System.gc();
			throw new IllegalStateException("The AudioRecorder could not be prepared");
		}
	}

	public AudioRecorder(OutputStream os, RequestCallback rc) throws IllegalStateException {
		this(os);
		_rCallback = rc;
	}

	public void setCallback(RequestCallback rc) {
		_rCallback = rc;
	}

	public void setSilenceTimeout(int timeout) {
		silenceTimeout = timeout;
	}

	public int getSilenceTimeout() {
		return silenceTimeout;
	}

	/**
	 * Replaces the recorder with a fresh one using the same settings and returns false when the
	 * new one is not in STATE_INITIALIZED.
	 */
	public boolean retryInitialization() {
		boolean _ret = true;

		if (recordInstance != null) {
			recordInstance.release();
			recordInstance = null;
		}

		recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL_CONFIG, AUDIO_ENCODING,
				bufferSize);

		if (recordInstance == null || recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
			_ret = false;
		}

		return _ret;
	}

	public void prepare() {
		new Thread(this).start();
	}

	/**
	 * Runs on the thread started by prepare(). Every exit path notifies syncObject at the end,
	 * which wakes stopRecording() or close() early.
	 */
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		try {
			BufferedOutputStream output = new BufferedOutputStream(
					baseOutputStream == null ? createFileOutputStream() : baseOutputStream);

			try {
				MulawCompressionStream compressedStream = new MulawCompressionStream(output);
				final MulawCompressionStream silenceStream = compressedStream;

				// The timer is built here but started only after capture begins and only when
				// silence auto-stop is on. It fires AUTO_STOP_SILENCE once if recording is still
				// active and the compression stream has not detected speech by the time the
				// timeout expires.
				silenceTimer = new Thread(new Runnable() {
					public void run() {
						synchronized (this) {
							try {
								
								// A timeout of zero is raised to 1 ms, because Object.wait(0)
								// would wait with no time limit.
								if (silenceTimeout == 0) {
									silenceTimeout = 1;
								}
								
								wait(AudioRecorder.this.silenceTimeout);

								if (isRecording && !silenceStream.getUserHasTalked()) {
									_handler.post(new Runnable() {
										public void run() {
											if (AudioRecorder.this._rCallback != null) {
												AudioRecorder.this._rCallback.requestComplete(VocalizeEnum.CallType.AUTO_STOP_SILENCE, true);
											}
										}
									});
								}
							}
							catch (Exception e) {}
						}
					}
				});
				
				
				// If startRecording() already ran before this point, isRecording is true and the
				// wait is skipped, so calling it early loses nothing.
				synchronized (syncObject) {
					if (!isRecording) {
						
						try {
							syncObject.wait();
						} 
						catch (InterruptedException e) {
							// log, but otherwise ignore the interruption
							_logger.doLogFullError(new IllegalStateException("Wait() interrupted!", e));
						}
					}
				}

				if (shouldContinue) {

					try {
						// The header is written before any samples and is not rewritten later, so
						// its length fields always hold the fixed values from writeWavHeader.
						writeWavHeader(compressedStream);

						recordInstance.startRecording();

						// start the silence timer from here so we don't auto-disconnect
						// before the user even fires the record callback
						if (_doSilenceAutostop) {
							silenceTimer.start();
						}

						// isRecording is read here without the lock, so after stopRecording() the
						// loop ends only after the read already in progress returns.
						while (isRecording) {
							bufferRead = recordInstance.read(tempBuffer, 0, bufferSize);

							if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION) {
								_handler.post(new Runnable() {
									public void run() {
										_logger.doLogError("read() returned AudioRecord.ERROR_INVALID_OPERATION");
									}
								});
							} else if (bufferRead == AudioRecord.ERROR_BAD_VALUE) {
								_handler.post(new Runnable() {
									public void run() {
										_logger.doLogError("read() returned AudioRecord.ERROR_BAD_VALUE");
									}
								});
							}

							compressedStream.writeCompressed(tempBuffer, bufferRead);

							// A new array is used for each read so the array just handed to
							// writeCompressed is never refilled by the next read.
							tempBuffer = new short[bufferSize];

							// shouldStopRecording() is evaluated on the recording thread. The
							// posted check still requires _autoStop, so with only silence
							// auto-stop enabled nothing is reported from here.
							if ((_autoStop || _doSilenceAutostop)) {
								final boolean shouldStop = compressedStream.shouldStopRecording();
								_handler.post(new Runnable() {
									public void run() {
										if (_autoStop && shouldStop && AudioRecorder.this._rCallback != null) {
											AudioRecorder.this._rCallback.requestComplete(VocalizeEnum.CallType.AUTO_STOP_RECORDING, true);
										}
									}
								});
							}
						}
					} 
					catch (Exception e) {
						// A capture failure closes the stream here and reports START_RECORDING on
						// the handler thread, which then calls close().
						if (compressedStream != null) {
							compressedStream.flush();
							compressedStream.close();
							compressedStream = null;
						}

						final Exception failure = e;
						_handler.post(new Runnable() {
							public void run() {							
								_logger.doLogFullError(failure);
								if (AudioRecorder.this._rCallback != null) {
									AudioRecorder.this._rCallback.requestError(VocalizeEnum.CallType.START_RECORDING, new Me3SDKException(VocalizeEnum.CallType.START_RECORDING, failure));
								}
								close();
							}
						});
					}

					// Normal end of capture: the recorder is stopped and released on this thread,
					// leaving recordInstance null so close() does not release it again.
					recordInstance.stop();
					recordInstance.release();
					recordInstance = null;
					if (compressedStream != null) {
						compressedStream.flush();
					}
				} // end if shouldContinue

				try {
					if (recordInstance != null) {
						recordInstance.release();
					}
					compressedStream.close();
				} 
				catch (Exception e) {
					// nothing left to clean up. A connection already dropped by
					// closeUnusedPreparedConnection may fail here with an unchecked exception.
				}

				// Cleared under the lock, so isRecording() reports false once the thread has
				// finished.
				synchronized (syncObject) {
					isRecording = false;
				}
			} 
			catch (Exception e) {
				final Exception failure = e;
				_handler.post(new Runnable() {
					public void run() {
						if (AudioRecorder.this._rCallback != null) {
							AudioRecorder.this._rCallback.requestError(VocalizeEnum.CallType.START_RECORDING, new Me3SDKException(VocalizeEnum.CallType.START_RECORDING, failure));
						}
						close();
					}
				});
			}
		} catch (Exception e) {
			final Exception failure = e;
			_handler.post(new Runnable() {
				public void run() {
					if (AudioRecorder.this._rCallback != null) {
						AudioRecorder.this._rCallback.requestError(VocalizeEnum.CallType.START_RECORDING, new Me3SDKException(VocalizeEnum.CallType.START_RECORDING, failure));
					}
					close();
				}
			});
		}

		synchronized (syncObject) {
			syncObject.notify();					
		}
	}

	public void startRecording() {
		startRecording(false);
	}

	public void startRecording(boolean withAutoStop) {
		startRecording(withAutoStop, false);
	}
	
	/**
	 * Sets the auto-stop flags before waking the thread, so the recording loop sees them from its
	 * first buffer.
	 */
	public void startRecording(boolean withAutoStop, boolean doSilenceAutostop) {
		_autoStop = withAutoStop;
		_doSilenceAutostop = doSilenceAutostop;
		synchronized (syncObject) {
			isRecording = true;
			syncObject.notify();
		}
	}

	public boolean shouldAutoStop() {
		return this._autoStop;
	}

	/**
	 * Blocks the caller for up to 1000 ms, or less if the recording thread finishes and notifies
	 * syncObject first.
	 */
	public void stopRecording() {
		synchronized (syncObject) {
			isRecording = false;

			try {
				syncObject.wait(1000); // waits up to one second for the recording thread
			} 
			catch (InterruptedException e) {
				_logger.doLogError(e.toString());
			}
		}
	}

	public boolean isRecording() {
		synchronized (syncObject) {
			return isRecording;
		}
	}

	/**
	 * Ends any pending or active capture. The wait is skipped when nothing was recording, and the
	 * recorder is released here if the recording thread has not already nulled it.
	 */
	public void close() {
		synchronized (syncObject) {
			boolean wasRecording = isRecording;
			shouldContinue = false;
			isRecording = false;
			syncObject.notify();

			if (wasRecording) {
				try {
					syncObject.wait(1000); // lets the recording thread stop and release the instance
				} 
				catch (InterruptedException e) {
					_logger.doLogError(e.toString());
				}
			}
		}

		if (recordInstance != null) {
			// Released here when the recording thread has not already done so.
			recordInstance.release();
			recordInstance = null;
		}
	}

	/**
	 * Used only when no output stream was given; it writes every recording to the same fixed file
	 * name, replacing the previous one.
	 */
	private FileOutputStream createFileOutputStream() throws FileNotFoundException {
		FileOutputStream result;

		String token = null;

		token = "me3_audio_test";

		String testUniqueFilename = token + ".wav";
		File testFile = new File(Environment.getExternalStorageDirectory(), testUniqueFilename);
		result = new FileOutputStream(testFile);

		return result;
	}

	/**
	 * Writes a 44-byte RIFF/WAVE header for mono 8-bit mu-law (format code 7) at 16000 Hz.
	 */
	private void writeWavHeader(GZIPOutputStream gzipOutputStream) throws IOException {
		// This is where we describe the mu-law encoded output as a WAVE file
		// Our source is mono and the recording frequency is 16kHz
		// or 16,000 samples per second, stored at 8 bits per sample

		int channels = 1;
		int bitsPerSample = 8;
		int dataLength = 10000000;
		// 16000 samples per second times 1 channel times 8 bits, divided by 8, gives 16000 bytes
		// per second, which is also written as the byte rate.
		int bytesPerSecond = FREQUENCY * channels * bitsPerSample / 8;
		// RIFF chunk size
		int totalLength = dataLength + 32;

		gzipOutputStream.write("RIFF".getBytes());
		gzipOutputStream.write(intToBytes(totalLength), 0, 4);
		gzipOutputStream.write("WAVE".getBytes());
		gzipOutputStream.write("fmt ".getBytes());
		gzipOutputStream.write(intToBytes(16), 0, 4);

		// 7 is for MuLaw
		gzipOutputStream.write(shortToBytes((short) 7), 0, 2);

		// channel count
		gzipOutputStream.write(shortToBytes((short) channels), 0, 2);

		// sample rate
		gzipOutputStream.write(intToBytes(FREQUENCY), 0, 4);

		// byte rate (samplerate * channelCount * 1 byte per sample)
		gzipOutputStream.write(intToBytes(bytesPerSecond), 0, 4);

		// block align
		gzipOutputStream.write(shortToBytes((short) channels), 0, 2);

		// bit depth
		gzipOutputStream.write(shortToBytes((short) bitsPerSample), 0, 2);
		gzipOutputStream.write("data".getBytes());

		// data length
		gzipOutputStream.write(intToBytes(dataLength), 0, 4);
	}

	/**
	 * Little-endian encoding, as WAVE headers require; for example, 16000 (0x3E80) becomes the
	 * bytes 0x80, 0x3E, 0x00, 0x00.
	 */
	private byte[] intToBytes(final int i) {
		byte[] bytes = new byte[4];

		bytes[3] = (byte) (i >> 24);
		bytes[2] = (byte) (i >> 16);
		bytes[1] = (byte) (i >> 8);
		bytes[0] = (byte) (i);

		return bytes;
	}

	/**
	 * Little-endian encoding of the low two bytes; for example, 7 becomes 0x07, 0x00.
	 */
	private byte[] shortToBytes(final short s) {
		byte[] bytes = new byte[2];

		bytes[0] = (byte) (s);
		bytes[1] = (byte) (s >> 8);

		return bytes;
	}
}
