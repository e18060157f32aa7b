/*
 * Tests each drive Client.main against a ServerSocket on a free port, find its window by title and
 * click its buttons on the Swing event thread. Sound data crosses the accepted socket as
 * serialized Storage objects. Every test shares one console buffer, filled by redirecting
 * System.out, which waitFor polls.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class ClientTest {

	// kept open to the end: a closed connection ends the client's listener
	private static List<Socket> connections = new ArrayList<Socket>();
	private static ByteArrayOutputStream console = new ByteArrayOutputStream();

	static {
		// Autoflush makes each println reach the buffer at once, so polling sees it without delay.
		System.setOut(new PrintStream(console, true));
	}

	private Socket connect(ServerSocket server) throws IOException {
		Client.main(new String[] { "localhost", "" + server.getLocalPort() });
		// Blocks until the client opens its connection; the socket is stored so it stays open.
		Socket s = server.accept();
		connections.add(s);
		return s;
	}

	private Client window(ServerSocket server) {
		// The title embeds the port, so each test picks its own window among those left open by
		// earlier tests; null when none matches.
		for (Frame frame : Frame.getFrames())
			if (frame.getTitle().equals("CONNECTED TO: localhost - ON PORT: " + server.getLocalPort()))
				return (Client) frame;
		return null;
	}

	private JButton button(Client client, int i) {
		return (JButton) client.getContentPane().getComponent(i);
	}

	private void waitFor(String text) throws InterruptedException {
		// At most 100 polls of 100 ms, about ten seconds, before failing with the whole console as
		// the message.
		for (int i = 0; i < 100 && !console.toString().contains(text); i++)
			Thread.sleep(100);
		assertTrue(console.toString().contains(text), console.toString());
	}

	@Test
	void startsAndConnects() throws Exception {
		ServerSocket server = new ServerSocket(0);
		connect(server);
		Client client = window(server);
		assertTrue(button(client, 0).isEnabled());
		assertFalse(button(client, 1).isEnabled());
	}

	@Test
	void exitsWhenNoServerListens() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		// Closing the socket leaves a port that nothing listens on.
		closed.close();
		// A separate JVM lets the client's exit be seen through its exit code and merged output.
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Client", "localhost", "" + closed.getLocalPort())
				.redirectErrorStream(true).start();
		String output = new String(client.getInputStream().readAllBytes());
		assertEquals(1, client.waitFor());
		assertTrue(output.contains("COULD NOT CONNECT: "), output);
	}

	@Test
	void recordsAndSends() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Socket s = connect(server);
		Client client = window(server);
		SwingUtilities.invokeAndWait(button(client, 0)::doClick);
		Thread.sleep(1500);
		// Fails if the click blocks the event thread longer than ten seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> SwingUtilities.invokeAndWait(button(client, 1)::doClick));
		s.setSoTimeout(10000);
		// A fresh ObjectInputStream reads the stream header that comes ahead of the object.
		Storage storage = (Storage) new ObjectInputStream(s.getInputStream()).readObject();
		int size = new InflaterInputStream(new ByteArrayInputStream(storage.getData())).readAllBytes().length;
		// The inflated recording must be a positive whole multiple of 32000 bytes.
		assertTrue(size > 0 && size % 32000 == 0, "recorded " + size);
		assertTrue(button(client, 0).isEnabled());
	}

	@Test
	void receivesAndPlays() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Socket s = connect(server);
		// 96000 zero bytes deflate to far fewer, so one deflate call fills in the whole result.
		byte[] deflated = new byte[3 * 32000];
		Deflater compressor = new Deflater();
		compressor.setInput(new byte[deflated.length]);
		compressor.finish();
		int size = compressor.deflate(deflated);
		// a message cut short must not stop the listener from playing the next one
		for (int end : new int[] { size / 2, size }) {
			console.reset();
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(new Storage(Arrays.copyOf(deflated, end)));
			out.flush();
			waitFor("Sound played!");
		}
		// Only the whole message inflates back to all 96000 bytes.
		assertTrue(console.toString().contains("ZIP-decompression done, size: " + deflated.length), console.toString());
		// the listener reports a closed connection once and stops
		s.close();
		waitFor("CONNECTION LOST: ");
		console.reset();
		Thread.sleep(500);
		// Half a second with no new "Waiting" output shows the listener has stopped.
		assertFalse(console.toString().contains("Waiting"), console.toString());
	}
}
