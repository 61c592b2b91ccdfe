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
    long countCards(String box, long dueBy, Short type);

    List<AnkiCard> findCardsByWord(String word);

    List<AnkiCard> listCardsDueBy(String box, long dueBy);

    long countCardsInBox(String box);

    List<WordBox> getBoxItems();

    boolean renameBox(String oldTitle, String newTitle);

    int updateCard(AnkiCard card);

    long countAllCards();

    AnkiCard getCardByWord(String word);

    void reviewCard(AnkiCard card, AnkiCardCatalog.Easing easing);

    void addCard(AnkiCard card);

    AnkiCard getCardById(Long id);

    boolean deleteBox(String title);

    List<AnkiCard> getAllCards();

    boolean containsBox(String title);

    boolean shiftDueDates(Long shiftMillis);

    int deleteCard(Long id);

    boolean mergeBox(String oldTitle, String newTitle);

    /**
     * Takes the same filters as countCards. The router passes null for all cards or a box
     * title, plus a due-date cutoff and a card type.
     */
    List<AnkiCard> findCards(String box, long dueBy, Short type);

    List<AnkiCard> listCards(String box, long dueBy, Short type);
}
