package com.cytezo.sdk.audio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A gzip stream that takes 16 kHz 16-bit PCM and writes it as G.711 mu-law, one byte per sample.
 * While writing it watches the signal energy in 20 ms frames: enough loud frames mean the user has
 * talked, and one second of quiet after that ends the utterance. Bytes written through the
 * inherited write methods (the WAV header) go in unconverted.
 */
public class MulawCompressionStream extends GZIPOutputStream {

	private static final int BIAS = 0x84;

	private static final int CLIP = 32635;

	// 20 ms at 16 kHz
	private static final int FRAME_SAMPLES = 320;

	// RMS level (about -36 dBFS) above which a frame counts as speech
	private static final long SPEECH_LEVEL = 500;

	// 300 ms of loud frames, so a click or the start beep alone is not taken for talking
	private static final int MIN_SPEECH_FRAMES = 15;

	// one second of quiet after talking ends the utterance
	private static final int END_SILENCE_FRAMES = 50;

	private long frameEnergy = 0;

	private int frameFill = 0;

	private int speechFrames = 0;

	private int silentFrames = 0;

	private volatile boolean userHasTalked = false;

	private volatile boolean shouldStop = false;

	public MulawCompressionStream(OutputStream out) throws IOException {
		super(out);
	}

	/**
	 * Writes the first count samples of pcm as mu-law. A count of 0 or below (an AudioRecord read
	 * error) writes nothing.
	 */
	public void writeCompressed(short[] pcm, int count) throws IOException {
		if (count <= 0) {
			return;
		}

		byte[] mulaw = new byte[count];
		for (int i = 0; i < count; i++) {
			mulaw[i] = linearToMulaw(pcm[i]);

			frameEnergy += pcm[i] * pcm[i];
			if (++frameFill == FRAME_SAMPLES) {
				endFrame(frameEnergy / FRAME_SAMPLES >= SPEECH_LEVEL * SPEECH_LEVEL);
				frameEnergy = 0;
				frameFill = 0;
			}
		}
		write(mulaw, 0, count);
	}

	public boolean getUserHasTalked() {
		return userHasTalked;
	}

	/**
	 * True once the user has talked and then stayed quiet for a second.
	 */
	public boolean shouldStopRecording() {
		return shouldStop;
	}

	private void endFrame(boolean loud) {
		if (loud) {
			silentFrames = 0;
			if (++speechFrames >= MIN_SPEECH_FRAMES) {
				userHasTalked = true;
			}
		} else if (userHasTalked && ++silentFrames >= END_SILENCE_FRAMES) {
			shouldStop = true;
		}
	}

	/**
	 * G.711 mu-law: 0 gives 0xFF, 32767 gives 0x80, -32768 gives 0x00.
	 */
	private static byte linearToMulaw(int sample) {
		int sign = (sample >> 8) & 0x80;
		if (sign != 0) {
			sample = -sample;
		}
		if (sample > CLIP) {
			sample = CLIP;
		}
		sample += BIAS;

		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0F;

		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}
