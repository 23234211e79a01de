/*
 * Checks that ReceiveDataBuff appends chunks in order, takes only len bytes of each, reports room
 * up to its 64-byte size exactly, and gives null when empty.
 */
package com.ralnenia.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReceiveDataBuffTest
{
    @Test
    public void holdsBytesInOrderUpToItsSize()
    {
        ReceiveDataBuff buff = new ReceiveDataBuff(64);
        assertNull(buff.GetBuff());
        buff.BuffData(new byte[] { 1, 2 }, 2);
        buff.BuffData(new byte[] { 3, 9 }, 1);
        assertArrayEquals(new byte[] { 1, 2, 3 }, buff.GetBuff());
        // 2 + 1 + 57 = 60 bytes held, so 4 more fit in 64 and 5 do not.
        buff.BuffData(new byte[57], 57);
        assertTrue(buff.CanBuff(4));
        assertFalse(buff.CanBuff(5));
        buff.Empty();
        assertNull(buff.GetBuff());
    }
}
