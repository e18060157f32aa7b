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
		sound.record();
		Thread.sleep(1500);
		sound.stop();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			while (sound.recorderRunning)
				Thread.sleep(10);
		});
		assertTrue(sound.get().getData().length > 0);
	}
}
