package com.ralnenia.cardreader;

import java.nio.charset.StandardCharsets;

/**
 * The ID card's text block, UTF-16LE with fields at fixed places: name 30 bytes, sex 2, nation 4,
 * birth 16, address 70, then the ID number, 36 bytes.
 */
public class IDCardData
{
    /**
     * The offset is 30 + 2 + 4 + 16 + 70 = 122. The 36 bytes are 18 UTF-16 characters.
     */
    private static final int ID_NO_OFFSET = 122;
    private static final int ID_NO_LENGTH = 36;

    public String IDCardNo;

    public IDCardData(byte[] data)
    {
        // Data too short to hold the ID number leaves IDCardNo null.
        if (data.length >= ID_NO_OFFSET + ID_NO_LENGTH)
        {
            // trim() drops the space padding, so an all-space field gives an empty string.
            this.IDCardNo = new String(data, ID_NO_OFFSET, ID_NO_LENGTH, StandardCharsets.UTF_16LE).trim();
        }
    }
}
