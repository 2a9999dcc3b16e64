package com.cytezo.sdk.audio;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The encoding of the audio uploaded to the speech server, and the end-of-speech detection that submits a command. */
public class MulawCompressionStreamTest {
	/** 20 ms at 16 kHz, the stream's detection frame. */
	private static final int FRAME = 320;

	@Test
	public void writesG711MulawAfterTheHeaderThroughGzip() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		MulawCompressionStream stream = new MulawCompressionStream(body);
		byte[] header = {'R', 'I', 'F', 'F', 0, (byte) 0x80};
		stream.write(header);
		short[] pcm = {0, 32767, -32768, 100, -100, 1000, -1000, 16000, -16000, 1234};
		stream.writeCompressed(pcm, 9);
		stream.writeCompressed(pcm, -3); // an AudioRecord read error writes nothing
		stream.close();

		byte[] wav = new GZIPInputStream(new ByteArrayInputStream(body.toByteArray())).readAllBytes();
		assertArrayEquals(header, Arrays.copyOf(wav, header.length));
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xF2, 0x72, (byte) 0xCE, 0x4E, (byte) 0x90, 0x10},
				Arrays.copyOfRange(wav, header.length, wav.length));
	}

	@Test
	public void stopsOnlyAfterASecondOfSilenceFollowingSpeech() throws IOException {
		MulawCompressionStream stream = new MulawCompressionStream(new ByteArrayOutputStream());
		write(stream, 0, 5 * 50); // five seconds of silence alone
		write(stream, 300, 50); // a second of quiet noise, under the speech level
		assertFalse(stream.getUserHasTalked());
		assertFalse(stream.shouldStopRecording());

		write(stream, 8000, 14); // 280 ms of speech: a click or beep, not yet talking
		assertFalse(stream.getUserHasTalked());
		write(stream, 8000, 1); // 300 ms
		assertTrue(stream.getUserHasTalked());

		write(stream, 0, 49); // a pause under a second, then more speech, then a pause again
		write(stream, 8000, 1);
		write(stream, 0, 49);
		assertFalse(stream.shouldStopRecording());
		write(stream, 0, 1); // a full second of silence since the last speech
		assertTrue(stream.shouldStopRecording());
	}

	/** Writes frames of a 300 Hz tone of the given amplitude (0 = silence), in one buffer as AudioRecorder does. */
	private static void write(MulawCompressionStream stream, int amplitude, int frames) throws IOException {
		short[] pcm = new short[frames * FRAME];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * 300 * i / 16000.0));
		}
		stream.writeCompressed(pcm, pcm.length);
	}
}
