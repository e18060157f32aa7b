/*
 * Wraps a byte array in a serializable object, set directly or copied from a byte stream's
 * contents.
 */
import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class Storage implements Serializable {

	private byte[] data;

	public Storage(byte[] data) {
		this.data = data;
	}

	public Storage(ByteArrayOutputStream out) {
		this.data = out.toByteArray();
	}

	public byte[] getData() {
		return data;
	}
}
