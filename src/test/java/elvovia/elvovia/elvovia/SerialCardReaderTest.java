/*
 * Drives SerialCardReader against CardReaderDevice and checks the events it delivers, which a
 * listener queues and next takes in order. Some tests go through the device's streams and the
 * reader's read thread. Others call filteData2 or filteData directly, with chunks built by frame,
 * to test how frames are split, joined and rejected. JUnit makes a new instance for each test, so
 * each test gets a fresh device and reader, and the reader is closed afterwards.
 */
package elvovia.elvovia.elvovia;

import static device.CardReaderDevice.frame;
import static device.CardReaderDevice.idCardText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralnenia.cardreader.CardInfol;
import com.ralnenia.cardreader.EnumCardType;
import com.ralnenia.cardreader.EnumReaderEventType;
import com.ralnenia.cardreader.onCardReaderReceiveDataListener;

import device.CardReaderDevice;

public class SerialCardReaderTest {

	/**
	 * Command code 99 with header byte 0 and an empty payload, which the device answers with a
	 * code-99 frame holding its ASCII version string.
	 */
	private static final byte[] ASK_FIRMWARE = frame(new byte[0], 99, 0);
	private static final String ID = "110101199003070011";

	/**
	 * Events are added from the reader's thread, and a blocking queue lets the test thread wait
	 * for them.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private final onCardReaderReceiveDataListener listener = new onCardReaderReceiveDataListener() {
		public void OnReceiverData(EnumReaderEventType type, CardInfol cardInfo) {
			events.add(new Object[] { type, cardInfo });
		}
	};
	private final CardReaderDevice device = new CardReaderDevice("V2.1");
	private final SerialCardReader reader = new SerialCardReader(device.getInputStream(),
			device.getOutputStream());

	@Before
	public void listen() {
		reader.setOnReceiveDataListener(listener);
	}

	@After
	public void close() {
		reader.close();
	}

	/**
	 * Waits up to 5 seconds for the next event and fails if none comes or it has another type, so
	 * events must arrive in exactly the order a test asks for them.
	 */
	private CardInfol next(EnumReaderEventType type) throws InterruptedException {
		Object[] event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no " + type, event);
		assertEquals(type, event[0]);
		return (CardInfol) event[1];
	}

	@Test
	public void firmwareVersion() throws Exception {
		reader.send(ASK_FIRMWARE, listener);
		assertArrayEquals("V2.1".getBytes(StandardCharsets.US_ASCII),
				next(EnumReaderEventType.FIRMEWARE_VERSION).SourceData);
	}

	@Test
	public void idCardReadAndRemoved() throws Exception {
		// The UID bytes 01 02 FE are expected back as the upper-case hex CardId "0102FE".
		device.presentIdCard(new byte[] { 0x01, 0x02, (byte) 0xFE }, ID);
		assertEquals("0102FE", next(EnumReaderEventType.CARD_FOUND).CardId);
		next(EnumReaderEventType.CARD_READING);
		// The 256-byte text block arrives as two code-5 sub-packets of 255 and 1 bytes, since (256
		// + 254) / 255 = 2, and then a code-4 frame; only after these is CARD_READ_OK expected.
		assertEquals(ID, next(EnumReaderEventType.CARD_READ_OK).NRICData.IDCardNo);
		device.removeCard();
		next(EnumReaderEventType.CARD_MOVE_AWAY);

		// A blank ID number: no CARD_READ_OK between reading and moved away.
		device.presentIdCard(new byte[] { 0x01 }, "");
		next(EnumReaderEventType.CARD_FOUND);
		next(EnumReaderEventType.CARD_READING);
		device.removeCard();
		next(EnumReaderEventType.CARD_MOVE_AWAY);
	}

	@Test
	public void cardCommandAnswer() throws Exception {
		// The device echoes a code-0 command as a code-0 frame with the same payload, which is
		// reported as CARD_REPOSE, ordinal 0.
		reader.send(frame(new byte[] { 0x11, 0x22 }, 0, 0), listener);
		assertArrayEquals(new byte[] { 0x11, 0x22 },
				next(EnumReaderEventType.CARD_REPOSE).SourceData);
	}

	@Test
	public void passportDataSplitOverTwoReads() throws Exception {
		String mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10";
		reader.send(ASK_FIRMWARE, listener);
		next(EnumReaderEventType.FIRMEWARE_VERSION);
		// presentPassport queues the code-6 frame as two halves, each a separate read, so the
		// reader must join them before CARD_PASSPORT_DATA comes.
		device.presentPassport(new byte[] { 0x07 }, mrz);
		assertEquals(EnumCardType.PASSPORT, next(EnumReaderEventType.CARD_FOUND).getCardType());
		assertArrayEquals(mrz.getBytes(StandardCharsets.US_ASCII),
				next(EnumReaderEventType.CARD_PASSPORT_DATA).SourceData);
	}

	@Test
	public void closeStopsReading() throws Exception {
		assertTrue(reader.isOpen());
		// Closing makes the device's input stream return -1, so the read thread ends and the
		// frames queued next are never read.
		reader.close();
		assertFalse(reader.isOpen());
		device.presentIdCard(new byte[] { 0x01 }, ID);
		// 300 ms without an event is taken as no event coming.
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void twoFramesInOneChunk() throws Exception {
		// found is 6 bytes (A0 A0, code 1, type 1, length 1, UID 0A), and the 5-byte code-2 frame
		// is copied after it, so one 11-byte chunk holds both frames.
		byte[] found = frame(new byte[] { 0x0A }, 1, 1);
		byte[] chunk = Arrays.copyOf(found, found.length + 5);
		System.arraycopy(frame(new byte[0], 2, 0), 0, chunk, found.length, 5);
		reader.filteData2(chunk, chunk.length);
		assertEquals("0A", next(EnumReaderEventType.CARD_FOUND).CardId);
		next(EnumReaderEventType.CARD_READING);
	}

	@Test
	public void frameSplitOverTwoChunksIsHeldThenHandled() throws Exception {
		// The frame is 9 bytes: A0 A0, code 1, type 1, length 4, then UID 01 02 03 04; head keeps
		// the first 7 bytes, and rest supplies the last two UID bytes.
		byte[] head = Arrays.copyOf(frame(new byte[] { 1, 2, 3, 4 }, 1, 1), 7);
		byte[] rest = { 3, 4 };
		reader.filteData2(head, head.length);
		assertTrue(events.isEmpty());
		reader.filteData2(rest, rest.length);
		assertEquals("01020304", next(EnumReaderEventType.CARD_FOUND).CardId);

		// filteData gets the same split and must hold the partial frame in the same way.
		reader.filteData(head, head.length);
		assertTrue(events.isEmpty());
		reader.filteData(rest, rest.length);
		assertEquals("01020304", next(EnumReaderEventType.CARD_FOUND).CardId);

		// Split after the first 4 bytes, then in passport mode after the first 3.
		feedSplit(frame(new byte[] { 0x0A }, 1, 2), 4);
		assertEquals("0A", next(EnumReaderEventType.CARD_FOUND).CardId);
		// A 7-byte frame; a split at 4 cuts it just before the length byte.
		byte[] passport = frame(new byte[] { 'P', '<' }, 6, 2);
		reader.mOnReceiveDataListener = listener;
		for (int at : new int[] { 4, 3 }) {
			feedSplit(passport, at);
			assertArrayEquals(new byte[] { 'P', '<' },
					next(EnumReaderEventType.CARD_PASSPORT_DATA).SourceData);
		}
	}

	/**
	 * Sends a frame through filteData2 as two chunks, the first holding its first at bytes, as the
	 * read thread would.
	 */
	private void feedSplit(byte[] frame, int at) {
		reader.filteData2(Arrays.copyOf(frame, at), at);
		reader.filteData2(Arrays.copyOfRange(frame, at, frame.length), frame.length - at);
	}

	@Test
	public void badIdDataGivesNoReadOk() throws Exception {
		// A code-4 frame with header byte 1, which ends an ID-card read the same way the device's
		// does.
		byte[] finished = frame(new byte[0], 4, 1);
		// The text block in sub-packets 1 and 3 of 2: the skipped number drops it.
		byte[] text = idCardText(ID);
		// The header bytes after code 5 are the sub-packet number and the total.
		byte[] first = frame(Arrays.copyOfRange(text, 0, 128), 5, 1, 2);
		byte[] third = frame(Arrays.copyOfRange(text, 128, 256), 5, 3, 2);
		reader.filteData2(first, first.length);
		reader.filteData2(third, third.length);
		reader.filteData2(finished, finished.length);
		assertTrue(events.isEmpty());

		// A total of 3 with only two sub-packets sent.
		byte[] second = frame(Arrays.copyOfRange(text, 128, 256), 5, 2, 3);
		// Byte 4 of first is its total; setting it to 3 reuses the frame as sub-packet 1 of 3.
		first[4] = 3;
		reader.filteData2(first, first.length);
		reader.filteData2(second, second.length);
		reader.filteData2(finished, finished.length);
		assertTrue(events.isEmpty());

		// Under 100 bytes: the first of two sub-packets only.
		byte[] part = frame(new byte[20], 5, 1, 2);
		reader.filteData2(part, part.length);
		reader.filteData2(finished, finished.length);
		assertTrue(events.isEmpty());
	}
}
