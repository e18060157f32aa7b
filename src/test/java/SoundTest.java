import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;

public class SoundTest {

	@Test
	void recordsAfterPlaying() throws Exception {
		Sound sound = new Sound();
		sound.load(new Storage(new byte[3200]));
		sound.play();
		// a second message while the first one plays
		sound.play();
		// the second time, the line has been listening for seconds before Record
		for (int i = 0; i < 2; i++) {
			// Waits 0 ms on the first pass and 3000 ms on the second.
			Thread.sleep(3000 * i);
			sound.record();
			Thread.sleep(1500);
			// a message that arrives while recording is not recorded
			sound.load(new Storage(new byte[4000]));
			sound.stop();
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
				while (sound.recorderRunning)
					Thread.sleep(10);
			});
			int size = sound.get().getData().length;
			// 1.5 s of recording gives whole 32000-byte chunks, at most two.
			assertTrue(size > 0 && size <= 2 * 32000 && size % 32000 == 0, "recorded " + size);
		}
		// Playback must close every source line it opened.
		for (Mixer.Info info : AudioSystem.getMixerInfo())
			assertEquals(0, AudioSystem.getMixer(info).getSourceLines().length, "lines left open");
		// Stop right after Record, before the recorder has started
		sound.record();
		sound.stop();
		Thread.sleep(2500);
		assertFalse(sound.recorderRunning);
	}
}
