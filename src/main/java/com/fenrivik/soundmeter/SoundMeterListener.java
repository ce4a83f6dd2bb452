/*
 * Wraps an AudioRecord at 44100 Hz, 16-bit mono. start must come before getMaxAmplitude, and stop
 * releases the recorder, so a stopped listener can't be read again. Each read blocks for one
 * buffer and reduces it to a single peak value.
 */
package com.fenrivik.soundmeter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone for SoundMeterService: each getMaxAmplitude call reads one buffer of 16-bit
 * mono samples and returns its peak
 */
public class SoundMeterListener {

	static final int SAMPLE_RATE = 44100;

	AudioRecord recorder;
	short[] buffer;

	public SoundMeterListener(Application app) {
	}

	public void start() {
		// getMinBufferSize counts bytes, so the short buffer below holds half as many samples.
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		buffer = new short[size / 2];
		recorder.startRecording();
	}

	// The largest absolute sample of one buffer, 0 to 32767
	public int getMaxAmplitude() {
		// A negative error code from read skips the loop and yields 0.
		int read = recorder.read(buffer, 0, buffer.length);
		int max = 0;
		for (int i = 0; i < read; i++)
			max = Math.max(max, Math.abs(buffer[i]));
		// Math.abs of -32768 as an int is 32768, so this clamp keeps the result at 32767.
		return Math.min(max, Short.MAX_VALUE);
	}

	public void stop() {
		// After release the recorder reports STATE_UNINITIALIZED, which MeterTest checks when a
		// listener is replaced.
		recorder.stop();
		recorder.release();
	}
}
