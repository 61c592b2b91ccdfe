package org.zaldeno.anki;

import java.util.List;

/**
 * store interface to divide package specific cards
 */
public interface AnkiCardStore {
    /**
     * Implemented by the local catalog and the bookworm catalog, and AnkiCardRouter picks one per
     * call.
     */
    long countCardsByWord(String word, long dayId, Short room);

    List<AnkiCard> exists(String word);

    List<AnkiCard> listCardsAfter(String word, long afterDayId);

    long getWordCount(String word);

    List<WordBox> getAllCardItems();

    boolean containsPair(String word, String title);

    int getCardLevel(AnkiCard card);

    long countAllCards();

    AnkiCard getCardByWord(String word);

    void reviewCard(AnkiCard card, AnkiCardCatalog.Easing easing);

    void addCard(AnkiCard card);

    AnkiCard getCardById(Long id);

    boolean removeWord(String word);

    List<AnkiCard> getAllCards();

    boolean containsWord(String word);

    boolean removeCard(Long id);

    int getCardRoom(Long id);

    boolean hasPair(String word, String title);

    /**
     * Takes the same filters as countCardsByWord. The router passes null for all cards or a box
     * title as word, plus a day cutoff and a room.
     */
    List<AnkiCard> findCards(String word, long dayId, Short room);

    List<AnkiCard> listCards(String word, long dayId, Short room);
}
