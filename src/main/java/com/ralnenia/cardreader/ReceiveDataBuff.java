/*
 * Collects received byte chunks into a fixed-capacity array and returns a trimmed copy of what has
 * been gathered so far; callers check CanBuff before BuffData, and Empty resets it.
 */
package com.ralnenia.cardreader;

public class ReceiveDataBuff
{
    private byte[] buff;
    private final int buffSize;
    private int count;

    public ReceiveDataBuff(int size)
    {
        buffSize = size;
        this.buff = new byte[buffSize];
        this.count = 0;
    }

    public void Empty()
    {
        this.count = 0;
        this.buff = new byte[buffSize];
    }

    public boolean CanBuff(int len)
    {
        // With size 10 and count 7, a len of 3 fits but 4 does not.
        if (buffSize - this.count >= len)
            return true;
        else
            return false;
    }

    public void BuffData(byte[] data, int len)
    {
        // Appends at offset count; a len larger than the remaining space makes arraycopy throw.
        System.arraycopy(data, 0, this.buff, this.count, len);
        this.count += len;
    }

    public byte[] GetBuff()
    {
        // Nothing buffered yields null, not an empty array.
        if (this.count < 1) {
            return null;
        }
        byte[] recByte = new byte[this.count];
        System.arraycopy(this.buff, 0, recByte, 0, this.count);
        return recByte;
    }

    public void Dispose()
    {
        this.count = 0;
        // BuffData then throws until Empty allocates a new array.
        this.buff = null;
    }
}
