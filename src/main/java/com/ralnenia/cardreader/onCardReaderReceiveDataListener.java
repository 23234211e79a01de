/*
 * Receives each reader event with its type and card data.
 */
package com.ralnenia.cardreader;

public interface onCardReaderReceiveDataListener
{
    void OnReceiverData(EnumReaderEventType type, CardInfol cardInfo);
}
