// Stand-in for the voice server, which is another program: a small relay that hands each
// Storage object a client sends on to every other connected client.
// Run from source: java -cp target/classes stubs/VoiceServer.java [port]
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VoiceServer {

	private static List<Socket> clients = new ArrayList<Socket>();

	public static void main(String[] args) throws IOException {
		int port = 4949;
		if (args.length != 0)
			port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port);
		System.out.println("Voice server stand-in listening on port " + port);
		while (true) {
			Socket s = server.accept();
			System.out.println("Client connected: " + s.getRemoteSocketAddress());
			synchronized (clients) {
				clients.add(s);
			}
			new Thread(() -> relay(s)).start();
		}
	}

	// one ObjectInputStream per client, a new ObjectOutputStream per message handed on
	private static void relay(Socket s) {
		try {
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Storage storage = (Storage) in.readObject();
				System.out.println("Received sound object, size: " + storage.getData().length);
				synchronized (clients) {
					for (Iterator<Socket> i = clients.iterator(); i.hasNext();) {
						Socket other = i.next();
						if (other == s)
							continue;
						try {
							ObjectOutputStream out = new ObjectOutputStream(other.getOutputStream());
							out.writeObject(storage);
							out.flush();
							System.out.println("Handed on to: " + other.getRemoteSocketAddress());
						} catch (IOException e) {
							i.remove();
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Client gone: " + e);
		}
		synchronized (clients) {
			clients.remove(s);
		}
	}
}
