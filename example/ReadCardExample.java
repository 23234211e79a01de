import com.ralnenia.cardreader.CardInfol;
import com.ralnenia.cardreader.EnumReaderEventType;
import com.ralnenia.cardreader.onCardReaderReceiveDataListener;

import device.CardReaderDevice;
import elvovia.elvovia.elvovia.SerialCardReader;

/**
 * Reads an ID card for each ID number on the command line, on the stand-in device.
 */
public class ReadCardExample {

	public static void main(String[] args) throws InterruptedException {
		CardReaderDevice device = new CardReaderDevice("V1.0");
		SerialCardReader reader = new SerialCardReader(device.getInputStream(),
				device.getOutputStream());
		onCardReaderReceiveDataListener printer = new onCardReaderReceiveDataListener() {
			public void OnReceiverData(EnumReaderEventType type, CardInfol cardInfo) {
				if (type == EnumReaderEventType.FIRMEWARE_VERSION) {
					System.out.println(type + " " + new String(cardInfo.SourceData));
				} else if (type == EnumReaderEventType.CARD_READ_OK) {
					System.out.println(type + " " + cardInfo.getCardType() + " "
							+ cardInfo.CardId + " " + cardInfo.NRICData.IDCardNo);
				} else {
					System.out.println(type + " " + cardInfo.getCardType() + " "
							+ cardInfo.CardId);
				}
			}
		};
		reader.setOnReceiveDataListener(printer);
		// Command 99 with one header byte 0 and no payload asks for the firmware version. The
		// answer comes as a FIRMEWARE_VERSION event.
		reader.send(new byte[] { (byte) 0xA0, (byte) 0xA0, 99, 0, 0 }, printer);
		for (int i = 0; i < args.length; i++) {
			// Each card gets its own UID by its last byte, 0x78 + i. The second card's CardId
			// therefore ends in 79.
			device.presentIdCard(new byte[] { 0x12, 0x34, 0x56, (byte) (0x78 + i) }, args[i]);
			device.removeCard();
		}
		// The events come on the reader's thread; give it time to print them.
		Thread.sleep(500);
		reader.close();
	}
}
