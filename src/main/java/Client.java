/*
 * Runs a Swing push-to-talk client. Pressing Record starts capture through Sound. Stop&Send stops
 * it, deflates the recorded bytes and writes them as a Storage object over the socket. A
 * background thread started at the end of construction reads Storage objects from the same socket,
 * inflates them and hands the bytes to Sound for playback. The constructor must open the socket
 * and output stream before starting that thread, because run reads from the socket field. Button
 * enabling keeps Record and Stop&Send alternating, so stopping only follows a recording.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.swing.JButton;
import javax.swing.JFrame;

public class Client extends JFrame implements Runnable {

	/**
	 * Runs this Client's receive loop; it is started only after the connection succeeds.
	 */
	private Thread thread = new Thread(this);
	/**
	 * Cleared only by an IOException in run, which ends the receive loop for good.
	 */
	private boolean running = true;

	private Socket s = null;
	private ObjectInputStream in = null;
	private ObjectOutputStream out = null;

	/**
	 * Defaults that main may replace from the command-line arguments.
	 */
	private static String host = "voice-server.example";
	private static int port = 4949;

	private Sound sound = new Sound();
	private JButton recordButton = new JButton("Record");
	private JButton stopButton = new JButton("Stop&Send");

	public static void main(String[] args) {
		// One argument replaces the host only; a second also replaces the port, e.g. "h 5000"
		// connects to h on port 5000; further arguments are ignored.
		if (args.length != 0) {
			host = args[0];
			if (args.length != 1)
				port = Integer.parseInt(args[1]);
		}
		new Client();
	}

	public Client() {
		super();

		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		recordButton.setEnabled(true);
		stopButton.setEnabled(false);
		recordButton.addActionListener(new LRecord());
		stopButton.addActionListener(new LStop());

		this.getContentPane().setLayout(new GridLayout());
		this.getContentPane().add(recordButton);
		this.getContentPane().add(stopButton);
		pack();
		show();

		// If the connection fails the process exits with status 1, so the receive thread never
		// starts.
		try {
			s = new Socket(host, port);
			this.setTitle("CONNECTED TO: " + host + " - ON PORT: " + port);
			out = new ObjectOutputStream(s.getOutputStream());
		} catch (IOException e) {
			System.out.println("COULD NOT CONNECT: " + e);
			System.exit(1);
		}
		thread.start();
	}

	public void run() {
		while (running) {
			// listens for messages from the server
			try {
				System.out
						.println("Waiting for or receiving ZIP-compressed sound object!");
				in = new ObjectInputStream(s.getInputStream());
				// Limits deserialization to the classes accepted by filterStorage before
				// readObject builds anything.
				in.setObjectInputFilter(Client::filterStorage);
				Storage storage = (Storage) in.readObject();

				System.out
						.println("Received ZIP-compressed sound object, size: "
								+ storage.getData().length);

				System.out.println("ZIP-decompressing!");
				Inflater decompressor = new Inflater();
				decompressor.setInput(storage.getData(), 0, storage.getData().length);
				// Output starts at twice the compressed size and doubles whenever full: 1000
				// compressed bytes give 2000, then 4000 and 8000 if the sound inflates to 5000
				// bytes.
				byte[] biggerData = new byte[storage.getData().length * 2];
				int biggerSize = 0;
				while (!decompressor.finished()) {
					if (biggerSize == biggerData.length)
						biggerData = Arrays.copyOf(biggerData, biggerSize * 2);
					int count = decompressor.inflate(biggerData, biggerSize, biggerData.length - biggerSize);
					// Zero bytes means the inflater needs more input or a dictionary, so the loop
					// stops instead of spinning on incomplete data.
					if (count == 0)
						break;
					biggerSize += count;
				}
				decompressor.end();

				// Trimmed copy so Sound receives only inflated bytes, not the unused tail of the
				// buffer.
				byte[] smallerData = new byte[biggerSize];
				for (int i = 0; i < smallerData.length; i++) {
					smallerData[i] = biggerData[i];
				}
				
				System.out.println("ZIP-decompression done, size: " + smallerData.length);
				System.out.println("Playing sound!");
				
				sound.load(new Storage(smallerData));
				sound.play();

			} catch (IOException e) {
				System.out.println("CONNECTION LOST: " + e);
				running = false;
			} catch (Exception e) {
				System.out.println("COULD NOT RECEIVE: " + e);
			}

		}
	}

	/**
	 * Accepts Storage and primitive arrays and rejects every other class. A rejection raises
	 * InvalidClassException, an IOException, so run treats it as a lost connection. Checks that
	 * carry no class, such as depth or reference counts, return UNDECIDED.
	 */
	private static ObjectInputFilter.Status filterStorage(ObjectInputFilter.FilterInfo info) {
		Class<?> c = info.serialClass();
		if (c == null)
			return ObjectInputFilter.Status.UNDECIDED;
		if (c == Storage.class || (c.isArray() && c.getComponentType().isPrimitive()))
			return ObjectInputFilter.Status.ALLOWED;
		return ObjectInputFilter.Status.REJECTED;
	}

	class LRecord implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			recordButton.setEnabled(false);
			stopButton.setEnabled(true);
			System.out.println("Recording sound!");
			sound.record();
		}
	}

	class LStop implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			recordButton.setEnabled(true);
			stopButton.setEnabled(false);
			sound.stop();
			// Spins until the Recorder thread clears recorderRunning, so the recording buffer is
			// complete before get wraps it.
			while (sound.recorderRunning)
				;
			
			Storage storage = sound.get();
			try {
				System.out.println("Recorded sound size: " + storage.getData().length);

				System.out.println("ZIP-compressing!");
				// The output buffer is the size of the raw input. The single deflate call writes
				// at most that many bytes and returns the count that sizes the trimmed copy.
				byte[] biggerData = new byte[storage.getData().length];

				Deflater compressor = new Deflater();
				compressor.setInput(storage.getData());
				compressor.finish();
				int biggerSize = compressor.deflate(biggerData);

				byte[] smallerData = new byte[biggerSize];

				for (int i = 0; i < smallerData.length; i++) {
					smallerData[i] = biggerData[i];
				}

				System.out.println("ZIP-compressing ready, size:" + smallerData.length);
				System.out.println("Sending ZIP-compressed sound object!");
				
				// Written on the Swing event thread while run reads concurrently from the same
				// socket's input side.
				out.writeObject(new Storage(smallerData));
				
				System.out.println("ZIP-compressed sound object sent!");

			} catch (IOException io) {
				System.err.println("I/O problems: " + io);
			}
		}
	}
}
