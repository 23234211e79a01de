package elvovia.elvovia.elvovia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A card reader on a serial link. For a real reader the streams are the port's, for example
 * new SerialCardReader(new FileInputStream(port), new FileOutputStream(port)). A read thread hands
 * each chunk read to filteData2 until the link ends or the reader is closed.
 */
public class SerialCardReader extends BaseCardReader {

	private final InputStream mInputStream;
	private final OutputStream mOutputStream;
	/**
	 * Volatile because close() sets it on the caller's thread while the read thread checks it.
	 */
	private volatile boolean open = true;

	public SerialCardReader(InputStream inputStream, OutputStream outputStream) {
		mInputStream = inputStream;
		mOutputStream = outputStream;
		receiveDataBuff = new ReceiveBuffer(4096);
		Thread readThread = new Thread("card reader") {
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					int size;
					// The loop stops at end of stream (-1), or at the next check once close() has
					// cleared open.
					while (open && (size = mInputStream.read(buffer)) != -1) {
						if (size > 0) {
							filteData2(buffer, size);
						}
					}
				} catch (IOException e) {
					// After close(), an exception from the closed stream is expected and is not
					// printed.
					if (open) {
						e.printStackTrace();
					}
				}
			}
		};
		// A daemon thread, so an open reader does not keep the JVM from exiting.
		readThread.setDaemon(true);
		readThread.start();
	}

	@Override
	public void send(byte[] bOutArray) {
		try {
			mOutputStream.write(bOutArray);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		open = false;
		try {
			try {
				mInputStream.close();
			} finally {
				mOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}
}
