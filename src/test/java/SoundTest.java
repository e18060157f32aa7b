import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

public class SoundTest {

	@Test
	void recordsAfterPlaying() throws Exception {
		Sound sound = new Sound();
		sound.load(new Storage(new byte[3200]));
		sound.play();
		// the second time, the line has been listening for seconds before Record
		for (int i = 0; i < 2; i++) {
			Thread.sleep(3000 * i);
			sound.record();
			Thread.sleep(1500);
			sound.stop();
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
				while (sound.recorderRunning)
					Thread.sleep(10);
			});
			int size = sound.get().getData().length;
			assertTrue(size > 0 && size <= 2 * 32000, "recorded " + size);
		}
	}
}
