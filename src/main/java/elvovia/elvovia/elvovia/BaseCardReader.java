/*
 * Turns raw bytes from a card reader into events on two listeners. A frame starts with A0 A0, then
 * an event code, a card type or status byte, a payload length and the payload. filteData and
 * filteData2 each decode one received chunk: a complete frame is dispatched, bytes after it go
 * back into filteData, and incomplete data waits in receiveDataBuff until later chunks complete
 * it. Both share curCardInfol, set on card found and filled by parseNRICData, and curReceiveMode,
 * set to 1 by a passport frame and to 0 by card found. receiveDataBuff is not created in this
 * class, so it must be assigned before either decoder runs.
 */
package elvovia.elvovia.elvovia;

import com.ralnenia.cardreader.CardInfol;
import com.ralnenia.cardreader.EnumCardType;
import com.ralnenia.cardreader.EnumReaderEventType;
import com.ralnenia.cardreader.IDCardData;
import com.ralnenia.cardreader.StringTool;
import com.ralnenia.cardreader.onCardReaderReceiveDataListener;

public abstract class BaseCardReader {

	/**
	 * Replaced on each call to send(bytes, listener). Receives replies to commands: firmware
	 * version, card repose and passport data.
	 */
	public onCardReaderReceiveDataListener mOnReceiveDataListener;
	/**
	 * Set by setOnReceiveDataListener. Receives card events: found, reading, moved away and read
	 * OK.
	 */
	public onCardReaderReceiveDataListener gOnReceiveDataListener;

	/**
	 * filteData2 uses this to choose how to scan buffered bytes that arrived without a header; 1
	 * means a passport frame is being collected.
	 */
	public int curReceiveMode;
	
	/**
	 * Created when a card is found. parseNRICData fills SourceData and NRICData, and filteData
	 * sets it to null after a read-finished frame.
	 */
	public CardInfol curCardInfol;
	private void TestLog(String str){
	}
	public abstract void send(byte[] bOutArray);

	/**
	 * The listener is stored before the bytes go out so the reply finds it, and it stays in place
	 * for every later reply until the next call. Being synchronized keeps two callers of this
	 * method from interleaving the assignment and the send.
	 */
	public synchronized void send(byte[] bOutArray,
			onCardReaderReceiveDataListener listener) {
		mOnReceiveDataListener = listener;
		send(bOutArray);
	}

	public abstract void close();

	public abstract boolean isOpen();

	/**
	 * Equals the five-byte frame header, though the decoders below use the literal 5.
	 */
	public final int PACKAGE_LEN = 5;
	/**
	 * Holds bytes that do not yet form a whole frame, and the NRIC sub-packets collected between
	 * reading and read-finished frames.
	 */
	public ReceiveBuffer receiveDataBuff;

	public int byteToInt(byte b) {
		// Masking gives the unsigned value, so 0xA0 compares as 160 and not -96.
		return b & 0xFF;
	}

	// Joins the numbered sub-packets (A0 A0 ca cur total len data...) into one buffer
	public byte[] validData(byte[] data, int ca) {
		// Any input under 100 bytes is rejected before parsing, so short NRIC data yields null.
		if (data.length < 100) {
			return null;
		}
		// Only payload bytes go into this buffer; the six-byte sub-packet headers are dropped.
		ReceiveBuffer buff = new ReceiveBuffer(data.length);
		int ptr = 0;

		// Each header's cur must equal this running count, so sub-packets must arrive as 1, 2, 3
		// with no gap or repeat.
		int subCnt = 0;

		// Stops a header that runs past the end of the input.
		while ((ptr + 6) <= data.length) {
			// Header bytes are a, b, code, cur, total and dl. For example A0 A0 ca 01 02 03 with 3
			// data bytes, then A0 A0 ca 02 02 04 with 4 data bytes, returns those 7 bytes joined.
			int a = byteToInt(data[ptr++]);
			int b = byteToInt(data[ptr++]);
			int c = byteToInt(data[ptr++]);

			int cur = byteToInt(data[ptr++]);
			int total = byteToInt(data[ptr++]);
			int dl = byteToInt(data[ptr++]);
			// Any header without A0 A0 and the expected code ends the join with null, so nothing
			// may sit between sub-packets.
			if (a == 0xA0 && b == 0xA0 && c == ca) {
				subCnt++;
				if (subCnt != cur) {
					return null;
				}
				if ((ptr + dl) > data.length) {
					return null;
				}
				byte[] d = new byte[dl];
				System.arraycopy(data, ptr, d, 0, dl);
				buff.append(d, dl);
				// Returns as soon as the count reaches total; bytes after that sub-packet are
				// ignored. A total of 0 or 1 returns after the first sub-packet.
				if (subCnt >= total) {
					return buff.getData();
				} else {
					ptr += dl;
					continue;
				}

			} else {
				return null;
			}
		}
		// Reached when the input ends before total sub-packets are seen.
		return null;
	}

	/**
	 * Returns true only when the sub-packets join and IDCardData yields a non-empty IDCardNo.
	 * curCardInfol gets SourceData and NRICData even when the number is empty and false is
	 * returned.
	 */
	public boolean parseNRICData(byte[] data) {
		if (data == null || data.length < 1) {
			return false;
		}
		// The code to match is the enum ordinal, so the order of EnumReaderEventType fixes the
		// byte expected on the wire.
		byte[] cardData = validData(data, EnumReaderEventType.CARD_ID_DATA
				.ordinal());
		if (cardData == null) {
			return false;
		}
		// Lets a read finish even when no card-found frame came first.
		if (curCardInfol == null) {
			curCardInfol = new CardInfol(EnumCardType.NRIC);
		}
		curCardInfol.SourceData = cardData;
		IDCardData id = new IDCardData(cardData);
		curCardInfol.NRICData = id;

		if (id.IDCardNo == null || id.IDCardNo.isEmpty()) {
			// The message says, in Chinese, that ID card data parsing failed.
			System.out.println("身份证数据解析失败!");
			return false;
		}

		return true;
	}

	public void setOnReceiveDataListener(onCardReaderReceiveDataListener listener) {
		gOnReceiveDataListener = listener;
	}

	public BaseCardReader() {
	}

	/**
	 * Decodes one chunk. A chunk of 3 bytes or fewer is never treated as a header, since a and b
	 * stay 0 and it is buffered.
	 */
	public void filteData(byte[] readData, int len) {
		int a = 0;
		int b = 0;
		int c = 0;
		if (len > 3) {
			a = byteToInt(readData[0]);
			b = byteToInt(readData[1]);
			c = byteToInt(readData[2]);
		}

		// A chunk with a header goes to the switch. Otherwise it is appended, and if the buffer
		// now has at least 5 bytes starting with A0 A0, the buffer is cleared and its whole
		// content decoded again. Example: chunk A0, then chunk A0 02 00 00 gives A0 A0 02 00 00,
		// decoded as card reading.
		if (a == 0xA0 && b == 0xA0) {

		} else {
			receiveDataBuff.append(readData, len);
			byte[] buff = receiveDataBuff.getData();
			int bl = buff.length;
			if (bl >= 5) {
				a = byteToInt(buff[0]);
				b = byteToInt(buff[1]);
				if (a == 0xA0 && b == 0xA0) {
					receiveDataBuff.clear();
					filteData(buff, bl);
				}
			}

			return;
		}

		// A frame whose payload is complete is dispatched and its tail decoded again. A frame that
		// is too short is appended so a later headerless chunk can complete it through the path
		// above.
		switch (c) {

		// firmware version reply
		case 99:
			if (len > 5) {
				// Example: len 9 with l0 3 sends bytes 5 to 7 as the version and decodes the 1
				// trailing byte again.
				int l0 = byteToInt(readData[4]);
				if (l0 > 0 && (l0 + 5) <= len) {
					if (mOnReceiveDataListener != null) {
						CardInfol c0 = new CardInfol(EnumCardType.NONE);
						byte[] t0 = new byte[l0];
						c0.SourceData = t0;
						System.arraycopy(readData, 5, t0, 0, l0);
						mOnReceiveDataListener.OnReceiverData(
								EnumReaderEventType.FIRMEWARE_VERSION, c0);
					}
					// Cleared whether or not a listener was set, so a dispatched frame never stays
					// in the buffer.
					receiveDataBuff.clear();

					int rl0 = len - l0 - 5;
					if (rl0 > 0) {
						byte r[] = new byte[rl0];
						System.arraycopy(readData, l0 + 5, r, 0, rl0);
						filteData(r, rl0);
					}
				} else {
					receiveDataBuff.append(readData, len);
				}

			} else {
				receiveDataBuff.append(readData, len);
			}
			break;

		// card repose
		case 0:
			if (len > 5) {
				// Byte 3 is the card type handed to the repose event.
				EnumCardType ct = EnumCardType.valueOf(byteToInt(readData[3]));
				int tlen = byteToInt(readData[4]);
				if (tlen > 0 && (tlen + 5) <= len) {
					if (mOnReceiveDataListener != null) {
						CardInfol c0 = new CardInfol(ct);
						byte[] t0 = new byte[tlen];

						c0.SourceData = t0;
						System.arraycopy(readData, 5, t0, 0, tlen);
						mOnReceiveDataListener.OnReceiverData(
								EnumReaderEventType.CARD_REPOSE, c0);
					}
					receiveDataBuff.clear();

					int rl0 = len - tlen - 5;
					if (rl0 > 0) {
						byte r[] = new byte[rl0];
						System.arraycopy(readData, tlen + 5, r, 0, rl0);
						filteData(r, rl0);
					}
				} else {
					receiveDataBuff.append(readData, len);
				}
			} else {
				receiveDataBuff.append(readData, len);
			}

			break;
		// passport data
		case 6:
			if (len > 5) {
				// Set before any check, so even a short or typeless passport frame puts filteData2
				// into passport mode.
				curReceiveMode = 1;
				EnumCardType ct = EnumCardType.valueOf(byteToInt(readData[3]));
				if (ct != EnumCardType.NONE) {
					int tlen = byteToInt(readData[4]);
					if (tlen > 0 && (tlen + 5) <= len) {
						if (mOnReceiveDataListener != null) {
							CardInfol c0 = new CardInfol(ct);
							byte[] t0 = new byte[tlen];
							c0.SourceData = t0;
							System.arraycopy(readData, 5, t0, 0, tlen);
							mOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.CARD_PASSPORT_DATA, c0);
						}
						receiveDataBuff.clear();

						int rl0 = len - tlen - 5;
						if (rl0 > 0) {
							byte r[] = new byte[rl0];
							System.arraycopy(readData, tlen + 5, r, 0, rl0);
							filteData(r, rl0);
						}
					} else {
						receiveDataBuff.append(readData, len);
					}

				} else {
					receiveDataBuff.append(readData, len);
				}
			} else {
				receiveDataBuff.append(readData, len);
			}
			break;
		// card found
		case 1:
			// The buffer is cleared only when no card is in progress, so data collected for a
			// current card survives a repeated card-found frame.
			if (curCardInfol == null
					|| curCardInfol.getCardType() == EnumCardType.NONE) {
				receiveDataBuff.clear();
			}
			if (len > 5) {
				EnumCardType ct = EnumCardType.valueOf(byteToInt(readData[3]));
				if (ct != EnumCardType.NONE) {
					// Cleared before the length check, so a card-found frame with a bad length
					// leaves no current card.
					curCardInfol = null;
					int tlen = byteToInt(readData[4]);
					if (tlen > 0 && (tlen + 5) <= len) {
						curCardInfol = new CardInfol(ct);
						curReceiveMode = 0;
						if (gOnReceiveDataListener != null) {
							byte[] t0 = new byte[tlen];
							System.arraycopy(readData, 5, t0, 0, tlen);
							// CardId is the payload as a hex string, and it is filled only when
							// the event listener is set.
							curCardInfol.CardId = StringTool.byteHexToSting(t0);

							gOnReceiveDataListener
									.OnReceiverData(EnumReaderEventType.CARD_FOUND,
											curCardInfol);
						}
						receiveDataBuff.clear();

						int rl0 = len - tlen - 5;
						if (rl0 > 0) {
							byte r[] = new byte[rl0];
							System.arraycopy(readData, tlen + 5, r, 0, rl0);
							filteData(r, rl0);
						}
					} else {
						receiveDataBuff.append(readData, len);
					}
				} else {
					// A typeless card-found frame is kept only while a card is in progress;
					// otherwise it is dropped.
					if (curCardInfol != null
							&& curCardInfol.getCardType() != EnumCardType.NONE) {
						receiveDataBuff.append(readData, len);
					}
				}

			} else {
				receiveDataBuff.append(readData, len);
			}
			break;

		// card reading
		case 2:
			// No payload follows, so 5 bytes suffice; both status bytes must be zero. Bytes after
			// the header are decoded again.
			if (len >= 5) {
				int x01 = byteToInt(readData[3]);
				int x02 = byteToInt(readData[4]);
				if (x01 == 0x00 && x02 == 0x00) {
					receiveDataBuff.clear();
					if (gOnReceiveDataListener != null) {
						gOnReceiveDataListener.OnReceiverData(
								EnumReaderEventType.CARD_READING, curCardInfol);
					}
					int rl0 = len - 5;
					if (rl0 > 0) {
						byte r[] = new byte[rl0];
						System.arraycopy(readData, 5, r, 0, rl0);
						filteData(r, rl0);
					}
				} else {
					// Frames with other status bytes are kept only while a card is in progress;
					// otherwise they are dropped.
					if (curCardInfol != null
							&& curCardInfol.getCardType() != EnumCardType.NONE) {
						receiveDataBuff.append(readData, len);
					}
				}
			} else {
				if (curCardInfol != null
						&& curCardInfol.getCardType() != EnumCardType.NONE) {
					receiveDataBuff.append(readData, len);
				}
			}
			break;
		// card moved away
		case 3:
			// Same shape as the reading case, reporting that the card left the reader.
			if (len >= 5) {
				int x01 = byteToInt(readData[3]);
				int x02 = byteToInt(readData[4]);
				if (x01 == 0x00 && x02 == 0x00) {
					receiveDataBuff.clear();
					if (gOnReceiveDataListener != null) {
						gOnReceiveDataListener.OnReceiverData(
								EnumReaderEventType.CARD_MOVE_AWAY, curCardInfol);
					}
					int rl0 = len - 5;
					if (rl0 > 0) {
						byte r[] = new byte[rl0];
						System.arraycopy(readData, 5, r, 0, rl0);
						filteData(r, rl0);
					}
				} else {
					if (curCardInfol != null
							&& curCardInfol.getCardType() != EnumCardType.NONE) {
						receiveDataBuff.append(readData, len);
					}
				}
			} else {
				if (curCardInfol != null
						&& curCardInfol.getCardType() != EnumCardType.NONE) {
					receiveDataBuff.append(readData, len);
				}
			}
			break;

		// card read finished
		case 4:
			if (len >= 5) {
				int x01 = byteToInt(readData[3]);
				int x02 = byteToInt(readData[4]);
				// Only an NRIC type with status 0 ends a read; other read-finished frames are
				// dropped without touching the buffer.
				if (EnumCardType.valueOf(x01) == EnumCardType.NRIC
						&& x02 == 0x00) {
					if (gOnReceiveDataListener != null) {
						// The buffered sub-packets are parsed only when the event listener is set;
						// either way the buffer and curCardInfol are cleared after.
						if (parseNRICData(receiveDataBuff.getData())) {
							gOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.CARD_READ_OK,
									curCardInfol);

						}
					}
					receiveDataBuff.clear();
					curCardInfol = null;
					int rl0 = len - 5;
					if (rl0 > 0) {
						byte r[] = new byte[rl0];
						System.arraycopy(readData, 5, r, 0, rl0);
						filteData(r, rl0);
					}
				}
			} else {
				if (curCardInfol != null
						&& curCardInfol.getCardType() != EnumCardType.NONE) {
					receiveDataBuff.append(readData, len);
				}
			}
			break;
		default:
			// Unknown event codes are appended whole to the buffer.
			receiveDataBuff.append(readData, len);

		}

	}

	
	/**
	 * An alternative decoder with the same frame layout. Unlike filteData, bytes after a frame go
	 * to filteData, and headerless chunks are judged through curReceiveMode. Reading and
	 * read-finished frames count only at exactly 5 bytes.
	 */
	public void filteData2(byte[] readData, int len) {
		int a = 0;
		int b = 0;
		int c = 0;
		if (len > 3) {
			a = byteToInt(readData[0]);
			b = byteToInt(readData[1]);
			c = byteToInt(readData[2]);
		}
		if (a == 0xA0 && b == 0xA0) {
			// card found
			if (c == 1) {
				// Cleared for every card-found frame, even while a card is in progress.
				receiveDataBuff.clear();

				EnumCardType ct = EnumCardType.valueOf(byteToInt(readData[3]));
				if (ct != EnumCardType.NONE) {
					curCardInfol = null;
					// A 4-byte chunk gives a length of 0, which passes and yields an empty CardId;
					// lengths of 12 or more are buffered.
					int tlen = len > 4 ? byteToInt(readData[4]) : 0;
					if (tlen < 12 && (tlen + 5) <= len) {
						curCardInfol = new CardInfol(ct);
						byte[] t0 = new byte[tlen];
						curReceiveMode = 0;
						System.arraycopy(readData, 5, t0, 0, tlen);
						curCardInfol.CardId = StringTool.byteHexToSting(t0);

						if (gOnReceiveDataListener != null) {
							gOnReceiveDataListener
									.OnReceiverData(EnumReaderEventType.CARD_FOUND,
											curCardInfol);
						}
						receiveDataBuff.clear();
					} else {
						receiveDataBuff.append(readData, len);
					}

					// Computed even when the length check failed; the result is then negative and
					// skipped. Example: len 20 with tlen 8 sends 7 trailing bytes to filteData.
					int rl0 = len - tlen - 5;
					if (rl0 > 0) {
						byte r[] = new byte[rl0];
						System.arraycopy(readData, 5 + tlen, r, 0, rl0);
						filteData(r, rl0);
					}

				} else {
					if (curCardInfol != null
							&& curCardInfol.getCardType() != EnumCardType.NONE) {
						receiveDataBuff.append(readData, len);
					}
				}
			// card repose
			} else if (c == 0) {
				EnumCardType ct = EnumCardType.valueOf(byteToInt(readData[3]));
				if (len > 5) {
					int tlen = byteToInt(readData[4]);
					if ((tlen + 5) <= len && tlen > 0) {
						CardInfol c0 = new CardInfol(ct);
						byte[] t0 = new byte[tlen];
						c0.SourceData = t0;
						System.arraycopy(readData, 5, t0, 0, tlen);
						if (mOnReceiveDataListener != null) {
							mOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.CARD_REPOSE, c0);
						}
						receiveDataBuff.clear();

						int rl0 = len - tlen - 5;
						if (rl0 > 0) {
							byte r[] = new byte[rl0];
							System.arraycopy(readData, tlen + 5, r, 0, rl0);
							filteData(r, rl0);
						}
					} else {
						receiveDataBuff.append(readData, len);
					}
				} else {
					receiveDataBuff.append(readData, len);
				}

			// firmware version reply
			} else if (c == 99) {
				if (len > 5) {
					int tlen = byteToInt(readData[4]);
					if ((tlen + 5) <= len && tlen > 0) {
						CardInfol c0 = new CardInfol(EnumCardType.NONE);
						byte[] t0 = new byte[tlen];
						c0.SourceData = t0;
						System.arraycopy(readData, 5, t0, 0, tlen);
						if (mOnReceiveDataListener != null) {
							mOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.FIRMEWARE_VERSION, c0);
						}
						receiveDataBuff.clear();

						int rl0 = len - tlen - 5;
						if (rl0 > 0) {
							byte r[] = new byte[rl0];
							System.arraycopy(readData, tlen + 5, r, 0, rl0);
							filteData(r, rl0);
						}
					} else {
						receiveDataBuff.append(readData, len);
					}
				} else {
					receiveDataBuff.append(readData, len);
				}
			// passport data
			} else if (c == 6) {
				// The buffer is not cleared after a passport dispatch here, unlike filteData.
				curReceiveMode = 1;
				EnumCardType ct0 = EnumCardType.valueOf(byteToInt(readData[3]));
				if (ct0 != EnumCardType.NONE) {
					int tlen = len > 4 ? byteToInt(readData[4]) : 0;
					if ((tlen + 5) <= len && tlen > 0) {
						CardInfol c0 = new CardInfol(ct0);
						byte[] t0 = new byte[tlen];
						c0.SourceData = t0;
						System.arraycopy(readData, 5, t0, 0, tlen);
						if (mOnReceiveDataListener != null) {
							mOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.CARD_PASSPORT_DATA, c0);
						}

						int rl0 = len - tlen - 5;
						if (rl0 > 0) {
							byte r[] = new byte[rl0];
							System.arraycopy(readData, tlen + 5, r, 0, rl0);
							filteData(r, rl0);
						}
					} else {
						receiveDataBuff.append(readData, len);
					}

				}
			// card reading
			} else if (c == 2) {
				// Only an exact 5-byte frame counts; longer chunks are buffered while a card is in
				// progress.
				if (len == 5) {
					int x01 = byteToInt(readData[3]);
					int x02 = byteToInt(readData[4]);
					if (x01 == 0x00 && x02 == 0x00) {
						receiveDataBuff.clear();
						if (gOnReceiveDataListener != null) {
							gOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.CARD_READING,
									curCardInfol);
						}
					}
				} else {
					if (curCardInfol != null
							&& curCardInfol.getCardType() != EnumCardType.NONE) {
						receiveDataBuff.append(readData, len);
					}
				}
			// card moved away
			} else if (c == 3) {
				if (len >= 5) {
					int x01 = byteToInt(readData[3]);
					int x02 = byteToInt(readData[4]);
					if (x01 == 0x00 && x02 == 0x00) {
						receiveDataBuff.clear();
						if (gOnReceiveDataListener != null) {
							gOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.CARD_MOVE_AWAY,
									curCardInfol);
						}
						int rl0 = len - 5;
						if (rl0 > 0) {
							byte r[] = new byte[rl0];
							System.arraycopy(readData, 5, r, 0, rl0);
							filteData(r, rl0);
						}
					} else {
						if (curCardInfol != null
								&& curCardInfol.getCardType() != EnumCardType.NONE) {
							receiveDataBuff.append(readData, len);
						}
					}
				} else {
					if (curCardInfol != null
							&& curCardInfol.getCardType() != EnumCardType.NONE) {
						receiveDataBuff.append(readData, len);
					}
				}
			// card read finished
			} else if (c == 4) {
				if (len == 5) {
					int x01 = byteToInt(readData[3]);
					int x02 = byteToInt(readData[4]);
					if (EnumCardType.valueOf(x01) == EnumCardType.NRIC
							&& x02 == 0x00) {
						// Parses the buffer whether or not a listener is set, and keeps
						// curCardInfol afterward.
						if (parseNRICData(receiveDataBuff.getData())) {
							if (gOnReceiveDataListener != null) {
								gOnReceiveDataListener.OnReceiverData(
										EnumReaderEventType.CARD_READ_OK,
										curCardInfol);
							}
						}
						receiveDataBuff.clear();
					}
				} else {
					if (curCardInfol != null
							&& curCardInfol.getCardType() != EnumCardType.NONE) {
						receiveDataBuff.append(readData, len);
					}
				}
			} else {
				receiveDataBuff.append(readData, len);
			}
		} else {
			// Headerless chunk: it is appended first, then the whole buffer is examined as a
			// possible frame.
			receiveDataBuff.append(readData, len);

			// In passport mode only a buffered passport frame is looked for; until its payload is
			// complete, the buffer keeps growing.
			if (curReceiveMode == 1) {
				byte[] buffData = receiveDataBuff.getData();
				if (buffData.length < 5) {
					return;
				}
				a = byteToInt(buffData[0]);
				b = byteToInt(buffData[1]);
				c = byteToInt(buffData[2]);
				if (a == 0xA0 && b == 0xA0 && c == 6) {
					EnumCardType ct0 = EnumCardType
							.valueOf(byteToInt(buffData[3]));
					if (ct0 != EnumCardType.NONE) {
						int tlen = byteToInt(buffData[4]);
						if ((tlen + 5) <= buffData.length && tlen > 0) {
							CardInfol c0 = new CardInfol(ct0);
							byte[] t0 = new byte[tlen];
							c0.SourceData = t0;
							System.arraycopy(buffData, 5, t0, 0, tlen);
							if (mOnReceiveDataListener != null) {
								mOnReceiveDataListener
										.OnReceiverData(
												EnumReaderEventType.CARD_PASSPORT_DATA,
												c0);
							}
							receiveDataBuff.clear();

							// Leftover bytes after the buffered frame are decoded by filteData.
							int rl0 = buffData.length - tlen - 5;
							if (rl0 > 0) {
								byte r[] = new byte[rl0];
								System.arraycopy(buffData, tlen + 5, r, 0, rl0);
								filteData(r, rl0);
							}
						}
					}
				}
			} else {
				// Outside passport mode the buffer is read as if it begins a frame; if it lacks A0
				// A0 it stays and keeps growing.
				byte[] buffData = receiveDataBuff.getData();
				if (buffData.length < 5) {
					return;
				}
				int buffDataLen = buffData.length;
				a = byteToInt(buffData[0]);
				b = byteToInt(buffData[1]);
				c = byteToInt(buffData[2]);
				if (a != 0xA0 || b != 0xA0) {
					return;
				}
				// firmware version reply
				if (c == 99) {
					if (buffDataLen > 5) {
						int tlen = byteToInt(buffData[4]);
						if ((tlen + 5) <= buffDataLen && tlen > 0) {
							CardInfol c0 = new CardInfol(EnumCardType.NONE);
							byte[] t0 = new byte[tlen];
							c0.SourceData = t0;
							System.arraycopy(buffData, 5, t0, 0, tlen);
							if (mOnReceiveDataListener != null) {
								mOnReceiveDataListener.OnReceiverData(
										EnumReaderEventType.FIRMEWARE_VERSION,
										c0);
							}
							receiveDataBuff.clear();

							int rl0 = buffDataLen - tlen - 5;
							if (rl0 > 0) {
								byte r[] = new byte[rl0];
								System.arraycopy(buffData, tlen + 5, r, 0, rl0);
								filteData(r, rl0);
							}
						}
					}
				// card repose
				} else if (c == 0) {
					EnumCardType ct = EnumCardType
							.valueOf(byteToInt(buffData[3]));
					if (buffDataLen > 5) {
						int tlen = byteToInt(buffData[4]);
						if ((tlen + 5) <= buffDataLen && tlen > 0) {
							CardInfol c0 = new CardInfol(ct);
							byte[] t0 = new byte[tlen];
							c0.SourceData = t0;
							System.arraycopy(buffData, 5, t0, 0, tlen);
							if (mOnReceiveDataListener != null) {
								mOnReceiveDataListener.OnReceiverData(
										EnumReaderEventType.CARD_REPOSE, c0);
							}
							receiveDataBuff.clear();

							int rl0 = buffDataLen - tlen - 5;
							if (rl0 > 0) {
								byte r[] = new byte[rl0];
								System.arraycopy(buffData, tlen + 5, r, 0, rl0);
								filteData(r, rl0);
							}
						}
					}
				// card found
				} else if (c == 1) {
					EnumCardType ct = EnumCardType
							.valueOf(byteToInt(buffData[3]));
					if (ct != EnumCardType.NONE) {
						curCardInfol = null;
						int tlen = byteToInt(buffData[4]);
						// Same 12-byte cap on the card id as the header path above.
						if (tlen < 12 && (tlen + 5) <= buffDataLen) {
							curCardInfol = new CardInfol(ct);
							byte[] t0 = new byte[tlen];
							curReceiveMode = 0;
							System.arraycopy(buffData, 5, t0, 0, tlen);
							curCardInfol.CardId = StringTool.byteHexToSting(t0);

							if (gOnReceiveDataListener != null) {
								gOnReceiveDataListener.OnReceiverData(
										EnumReaderEventType.CARD_FOUND,
										curCardInfol);
							}
							receiveDataBuff.clear();

							int rl0 = buffDataLen - tlen - 5;
							if (rl0 > 0) {
								byte r[] = new byte[rl0];
								System.arraycopy(buffData, tlen + 5, r, 0, rl0);
								filteData(r, rl0);
							}
						}
					}
				// card reading
				} else if (c == 2) {
					int x01 = byteToInt(buffData[3]);
					int x02 = byteToInt(buffData[4]);
					// Status bytes must both be zero; otherwise the buffer is left for later
					// chunks.
					if (x01 == 0x00 && x02 == 0x00) {
						if (gOnReceiveDataListener != null) {
							gOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.CARD_READING,
									curCardInfol);
						}
						receiveDataBuff.clear();
						int rl0 = buffDataLen - 5;
						if (rl0 > 0) {
							byte r[] = new byte[rl0];
							System.arraycopy(buffData, 5, r, 0, rl0);
							filteData(r, rl0);
						}
					}
				// card moved away
				} else if (c == 3) {
					int x01 = byteToInt(buffData[3]);
					int x02 = byteToInt(buffData[4]);
					if (x01 == 0x00 && x02 == 0x00) {
						receiveDataBuff.clear();
						if (gOnReceiveDataListener != null) {
							gOnReceiveDataListener.OnReceiverData(
									EnumReaderEventType.CARD_MOVE_AWAY,
									curCardInfol);
						}

						int rl0 = buffDataLen - 5;
						if (rl0 > 0) {
							byte r[] = new byte[rl0];
							System.arraycopy(buffData, 5, r, 0, rl0);
							filteData(r, rl0);
						}
					}
				// card read finished
				} else if (c == 4) {
					int x01 = byteToInt(buffData[3]);
					int x02 = byteToInt(buffData[4]);
					if (EnumCardType.valueOf(x01) == EnumCardType.NRIC
							&& x02 == 0x00) {
						// The NRIC payload follows the 5-byte header in the same buffer. It must
						// be at least 100 bytes, which matches the minimum in validData. Otherwise
						// the buffer is kept so more bytes can join it.
						int rl0 = buffDataLen - 5;
						if (rl0 >= 100) {
							byte r[] = new byte[rl0];
							System.arraycopy(buffData, 5, r, 0, rl0);
							// parseNRICData runs validData on this payload, so the payload itself
							// must hold the sub-packet headers with the CARD_ID_DATA code.
							if (parseNRICData(r)) {
								if (gOnReceiveDataListener != null) {
									gOnReceiveDataListener
											.OnReceiverData(
													EnumReaderEventType.CARD_READ_OK,
													curCardInfol);
								}
							}
							receiveDataBuff.clear();
						}
					}
				}
			}
		}
	}
}
