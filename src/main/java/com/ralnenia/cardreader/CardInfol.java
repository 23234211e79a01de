/*
 * Event data passed to listeners: a card type fixed at construction, plus public card ID, raw-byte
 * and ID-card fields.
 */
package com.ralnenia.cardreader;

public class CardInfol
{
    private final EnumCardType cardType;
    public String CardId;
    public byte[] SourceData;
    public IDCardData NRICData;

    public CardInfol(EnumCardType cardType)
    {
        this.cardType = cardType;
    }

    public EnumCardType getCardType()
    {
        return this.cardType;
    }
}
