package com.ralnenia.cardreader;

/**
 * Reader events. The ordinal of each is the command byte of the frame that gives it.
 */
public enum EnumReaderEventType
{
    /**
     * Order matters: moving a constant changes which command byte maps to it.
     */
    CARD_REPOSE, CARD_FOUND, CARD_READING, CARD_MOVE_AWAY, CARD_READ_OK, CARD_ID_DATA, CARD_PASSPORT_DATA, FIRMEWARE_VERSION
}
