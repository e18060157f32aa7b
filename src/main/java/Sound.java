/*
 * Captures and plays signed 16-bit stereo PCM at 8000 Hz through Java Sound, each direction on its
 * own thread. record opens the capture line once, then starts a Recorder that appends line data to
 * a fresh buffer until stop clears the running flag. recorderRunning tells callers when that
 * buffer is complete and get may wrap it. load copies received bytes into a separate buffer, and
 * play opens a new output line and starts a Player that streams those bytes to it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class Sound {

	/**
	 * Frame size 4 is 2 channels times 2 bytes per sample; the final false makes samples
	 * little-endian.
	 */
	private AudioFormat format = new AudioFormat(
			AudioFormat.Encoding.PCM_SIGNED, 8000.0F, 16, 2, 4, 8000.0F, false);
	private DataLine.Info info;
	private TargetDataLine lineIn;
	private SourceDataLine lineOut;
	private ByteArrayOutputStream out;
	private ByteArrayOutputStream loaded;
	/**
	 * Tells the Recorder to keep reading; recorderRunning is cleared by the Recorder itself once
	 * its buffer is closed.
	 */
	private volatile boolean running;
	public volatile boolean recorderRunning;

	public synchronized void record() {
		try {
			// The capture line is opened once and kept open across recordings; the flush discards
			// audio captured between recordings.
			if (lineIn == null) {
				info = new DataLine.Info(TargetDataLine.class, format);
				lineIn = (TargetDataLine) AudioSystem.getLine(info);
				lineIn.open(format);
				lineIn.start();
			}
			lineIn.flush();
			recorderRunning = true;
			running = true;
			new Recorder();
		} catch (LineUnavailableException e) {
			System.err.println("Line unavailable: " + e);
			System.exit(-2);
		}
	}

	class Recorder extends Thread {
		/**
		 * 8000 frames per second times 4 bytes gives 32000 bytes, about one second of audio per
		 * read.
		 */
		int bufferSize = (int) format.getSampleRate() * format.getFrameSize();
		byte buffer[] = new byte[bufferSize];

		public Recorder() {
			start();
		}

		public synchronized void run() {
			// Each recording gets a new buffer, so get returns only the latest one.
			out = new ByteArrayOutputStream();
			try {
				while (running) {
					int count = lineIn.read(buffer, 0, buffer.length);
					if (count > 0)
						out.write(buffer, 0, count);
				}
				out.close();
			} catch (IOException e) {
				System.err.println("I/O problems: " + e);
				System.exit(-1);
			}
			recorderRunning = false;
			System.out.println("Sound recorded!");
		}
	}

	public synchronized void play() {
		try {
			byte[] audio = loaded.toByteArray();
			ByteArrayInputStream input = new ByteArrayInputStream(audio);
			// Frame length is the byte count divided by 4, e.g. 32000 bytes give 8000 frames.
			AudioInputStream aisFinal = new AudioInputStream(input, format,
					audio.length / format.getFrameSize());

			info = new DataLine.Info(SourceDataLine.class, format);
			lineOut = (SourceDataLine) AudioSystem.getLine(info);
			lineOut.open(format);
			lineOut.start();
			new Player(aisFinal);
		} catch (LineUnavailableException e) {
			System.err.println("Line unavailable: " + e);
			System.exit(-4);
		}
	}

	class Player extends Thread {
		AudioInputStream ais = null;
		/**
		 * Captured at construction, so a later play that replaces the outer lineOut does not
		 * change this player's line.
		 */
		SourceDataLine lineOut = Sound.this.lineOut;
		int bufferSize = (int) format.getSampleRate() * format.getFrameSize();
		byte buffer[] = new byte[bufferSize];

		public Player(AudioInputStream ais) {
			this.ais = ais;
			start();
		}

		public synchronized void run() {
			try {
				int count = 0;
				while ((count = ais.read(buffer, 0, buffer.length)) != -1) {
					if (count > 0)
						lineOut.write(buffer, 0, count);
				}
				// drain blocks until queued audio has played; closing first would cut off the end
				// of the sound.
				lineOut.drain();
				lineOut.close();
			} catch (IOException e) {
				System.err.println("I/O problems: " + e);
				System.exit(-3);
			}
			System.out.println("Sound played!");
		}
	}

	public synchronized void stop() {
		running = false;
	}

	/**
	 * Meant to follow stop once recorderRunning is false, so out holds the whole recording.
	 */
	public synchronized Storage get() {
		return new Storage(out);
	}

	public synchronized void load(Storage storage) {
		try {
			loaded = new ByteArrayOutputStream();
			loaded.write(storage.getData(), 0, storage.getData().length);
		} catch (Exception e) {
			System.err.println("I/O problems: " + e);
		}
	}
}
