package com.ralnenia.cardreader;

/**
 * Card types. The ordinal of each is its code in the reader's frames.
 */
public enum EnumCardType
{
    NONE, NRIC, PASSPORT;

    public static EnumCardType valueOf(int code)
    {
        // Codes outside 0 to 2, negatives included, give NONE instead of throwing.
        if (code >= 0 && code < values().length)
            return values()[code];
        else
            return NONE;
    }
}
