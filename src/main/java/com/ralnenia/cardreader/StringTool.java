package com.ralnenia.cardreader;

public class StringTool
{
    // Two upper-case hex digits a byte, no separators: 01 02 FE gives "0102FE".
    public static String byteHexToSting(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
        {
            // The mask makes a negative byte its unsigned value: -2 gives FE.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
