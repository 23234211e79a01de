package device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Stand-in for the card reader hardware and the card in its field, not the real device. Its input
 * stream gives the frames the reader would send, one frame a read; its output stream takes the
 * host's command frames and answers them at once.
 */
public class CardReaderDevice {

	private static final byte[] END = new byte[0];

	private final BlockingDeque<byte[]> frames = new LinkedBlockingDeque<byte[]>();
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private final byte[] firmwareVersion;
	private volatile int cardType;

	private final InputStream inputStream = new InputStream() {
		@Override
		public int read() throws InterruptedIOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws InterruptedIOException {
			byte[] frame;
			try {
				frame = frames.takeFirst();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			if (frame == END) {
				frames.addFirst(END);
				return -1;
			}
			int n = Math.min(len, frame.length);
			System.arraycopy(frame, 0, b, off, n);
			if (n < frame.length) {
				frames.addFirst(Arrays.copyOfRange(frame, n, frame.length));
			}
			return n;
		}

		@Override
		public void close() {
			frames.addFirst(END);
		}
	};

	private final OutputStream outputStream = new OutputStream() {
		@Override
		public synchronized void write(int b) {
			command.write(b);
			byte[] c = command.toByteArray();
			if (c.length >= 5 && c.length == 5 + (c[4] & 0xFF)) {
				command.reset();
				answer(c);
			}
		}
	};

	public CardReaderDevice(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion.getBytes(StandardCharsets.US_ASCII);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	private void answer(byte[] c) {
		int code = c[2] & 0xFF;
		if (code == 99) {
			frames.add(frame(firmwareVersion, 99, 0));
		} else if (code == 0) {
			// The card answers with the command's payload.
			frames.add(frame(Arrays.copyOfRange(c, 5, c.length), 0, cardType));
		}
	}

	public void presentIdCard(byte[] uid, String idNumber) {
		cardType = 1;
		frames.add(frame(uid, 1, 1));
		frames.add(frame(new byte[0], 2, 0));
		byte[] text = idCardText(idNumber);
		int total = (text.length + 254) / 255;
		for (int i = 0; i < total; i++) {
			byte[] part = Arrays.copyOfRange(text, i * 255, Math.min(text.length, (i + 1) * 255));
			frames.add(frame(part, 5, i + 1, total));
		}
		frames.add(frame(new byte[0], 4, 1));
	}

	public void presentPassport(byte[] uid, String mrz) {
		cardType = 2;
		frames.add(frame(uid, 1, 2));
		byte[] passport = frame(mrz.getBytes(StandardCharsets.US_ASCII), 6, 2);
		int half = passport.length / 2;
		frames.add(Arrays.copyOfRange(passport, 0, half));
		frames.add(Arrays.copyOfRange(passport, half, passport.length));
	}

	public void removeCard() {
		cardType = 0;
		frames.add(frame(new byte[0], 3, 0));
	}

	// A 256-byte text block: spaces in UTF-16LE, the ID number at byte 122 (character 61).
	public static byte[] idCardText(String idNumber) {
		return String.format("%61s%-67s", "", idNumber).getBytes(StandardCharsets.UTF_16LE);
	}

	// A0 A0, the header bytes given, the payload's length, the payload; the tests build chunks with it.
	public static byte[] frame(byte[] payload, int... header) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xA0);
		out.write(0xA0);
		for (int h : header) {
			out.write(h);
		}
		out.write(payload.length);
		out.write(payload, 0, payload.length);
		return out.toByteArray();
	}
}
