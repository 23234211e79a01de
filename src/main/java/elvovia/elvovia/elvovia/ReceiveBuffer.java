package elvovia.elvovia.elvovia;

import com.ralnenia.cardreader.ReceiveDataBuff;

/**
 * The receive buffer under the names BaseCardReader calls. A chunk that does not fit is dropped.
 */
public class ReceiveBuffer extends ReceiveDataBuff {

	public ReceiveBuffer(int size) {
		super(size);
	}

	public void append(byte[] data, int len) {
		// A chunk that would overflow is dropped whole, not in part. The caller is not told.
		if (CanBuff(len)) {
			BuffData(data, len);
		}
	}

	public byte[] getData() {
		// Gives null, not an empty array, when nothing is held.
		return GetBuff();
	}

	public void clear() {
		Empty();
	}
}
