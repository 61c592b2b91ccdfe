/*
 * Routes every card and box operation to one of two stores. The local AnkiCardCatalog is used when
 * self is true. The remote catalog of package org.zaldeno.bookworm is used when self is false and
 * that catalog reports ready. getAllCards, getBoxItems and findCardsByWord put local results
 * first, append remote ones, and stamp each item with its package name. isOwnCard and isOwnBox
 * later read that stamp, so callers can pass the matching self flag. importCards copies every
 * remote card into the local AnkiCard table in one transaction.
 */
package org.zaldeno.anki;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.ServiceError;

public class AnkiCardRouter {

    /**
     * Shared local store, returned for every selectStore(true) call.
     */
    static AnkiCardCatalog catalog = new AnkiCardCatalog();
    /**
     * Remote store. isReady is checked again on each selectStore(false), so its availability can
     * change between calls.
     */
    static RemoteAnkiCatalog bookworm = new RemoteAnkiCatalog("org.zaldeno.bookworm");

    /**
     * When the remote store is unavailable, read methods return neutral defaults: false, 0, null,
     * an empty list, or -1 for a deleted-row count.
     */
    public static boolean containsBox(String title, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.containsBox(title);
        } else {
            return false;
        }
    }

    public static boolean renameBox(String oldTitle, String newTitle, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.renameBox(oldTitle, newTitle);
        } else {
            return false;
        }
    }

    public static boolean mergeBox(String oldTitle, String newTitle, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.mergeBox(oldTitle, newTitle);
        } else {
            return false;
        }
    }

    /**
     * This always targets the local catalog. Any error is printed and swallowed, so the caller
     * gets no sign that the shift failed.
     */
    public static void shiftDueDates(Long shiftMillis) {
        try {
            AnkiCardStore store = selectStore(true);
            if (store != null) {
                store.shiftDueDates(shiftMillis);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteBox(String title, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.deleteBox(title);
        } else {
            return false;
        }
    }

    public static AnkiCard getCard(Long id, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.getCardById(id);
        } else {
            return null;
        }
    }

    public static int updateCard(AnkiCard c, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.updateCard(c);
        } else {
            return 0;
        }
    }

    public static long countAll(boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.countAllCards();
        } else {
            return 0;
        }
    }

    /**
     * A result of -1 means no store was available, not a real row count.
     */
    public static int deleteCard(Long id, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.deleteCard(id);
        } else {
            return -1;
        }
    }

    public static void addCard(AnkiCard card, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            store.addCard(card);
        }
    }

    public static void reviewCard(AnkiCard card, AnkiCardCatalog.Easing easing, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            store.reviewCard(card, easing);
        }
    }

    public static long countCards(String box, long dueBy, Short type, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.countCards(box, dueBy, type);
        } else {
            return 0;
        }
    }

    public static List<AnkiCard> listCards(String box, long dueBy, Short type, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.listCards(box, dueBy, type);
        } else {
            return new ArrayList<>();
        }
    }

    public static List<AnkiCard> findCards(String box, long dueBy, Short type, boolean self) {
        AnkiCardStore store = selectStore(self);
        if (store != null) {
            return store.findCards(box, dueBy, type);
        } else {
            return new ArrayList<>();
        }
    }

    public static List<AnkiCard> getAllCards() {
        // selectStore(true) returns the local catalog field without a readiness check, so no null
        // check is made here. Remote results are appended to this list below, so it must be
        // mutable.
        List<AnkiCard> all = selectStore(true).getAllCards();
        assignCurrentPackageToCards(all);
        List<AnkiCard> others = null;
        AnkiCardStore otherStore = selectStore(false);
        if (otherStore != null) {
            others = otherStore.getAllCards();
            assignSourcePackage(others);
        }
        // With the remote store unavailable, only local cards are returned.
        if (others != null) {
            all.addAll(others);
        }
        return all;
    }

    public static List<WordBox> getBoxItems() {
        List<WordBox> all = selectStore(true).getBoxItems();
        try {
            // When exactly two items come back and one is the catch-all box, that entry is
            // dropped, leaving a single real box. The loop breaks right after remove, so the
            // iterator does not continue over the changed list. An error here is printed and the
            // list is returned as it stands.
            if (all.size() == 2) {
                for (WordBox box : all) {
                    if (box.getBox().isAll()) {
                        all.remove(box);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        assignCurrentPackage(all);

        List<WordBox> others = null;
        AnkiCardStore otherStore = selectStore(false);
        if (otherStore != null) {
            others = otherStore.getBoxItems();
            try {
                // Same two-item trim for the remote list, applied before its boxes are tagged with
                // the remote package.
                if (others.size() == 2) {
                    for (WordBox box : others) {
                        if (box.getBox().isAll()) {
                            others.remove(box);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            assignBookwormPackage(others);
        }
        if (others != null) {
            all.addAll(others);
        }
        return all;
    }

    public static List<AnkiCard> findCardsByWord(String word) {
        List<AnkiCard> all = selectStore(true).findCardsByWord(word);
        assignCurrentPackageToCards(all);
        List<AnkiCard> others = null;
        AnkiCardStore otherStore = selectStore(false);
        if (otherStore != null) {
            others = otherStore.findCardsByWord(word);
            assignSourcePackage(others);
        }
        if (others != null) {
            all.addAll(others);
        }
        return all;
    }

    private static void assignCurrentPackageToCards(List<AnkiCard> all) {
        if (all != null) {
            for (AnkiCard card : all) {
                // Tags each card with this app's package name, which isOwnCard treats as local.
                card.setPackageName(App.me.getPackageName());
            }
        }
    }

    private static void assignSourcePackage(List<AnkiCard> others) {
        if (others != null) {
            // The remote package name is fetched once and applied to every card in the list.
            String pkg = bookworm.getPackageName();
            for (AnkiCard card : others) {
                card.setPackageName(pkg);
            }
        }
    }

    private static void assignCurrentPackage(List<WordBox> all) {
        if (all != null) {
            for (WordBox item : all) {
                item.box.setPackageName(App.me.getPackageName());
            }
        }
    }

    private static void assignBookwormPackage(List<WordBox> others) {
        if (others != null) {
            String pkg = bookworm.getPackageName();
            for (WordBox item : others) {
                item.box.setPackageName(pkg);
            }
        }
    }

    public static boolean isOwnCard(AnkiCard card) {
        // A card with no package name counts as local, so untagged cards are routed to the local
        // store.
        return card.getPackageName() == null || card.getPackageName().equals(App.me.getPackageName());
    }

    public static boolean isOwnBox (AnkiCardBox box) {
        // A null box also counts as own, so callers passing it are routed to the local store.
        return box == null || box.getPackageName() == null || box.getPackageName().equals(App.me.getPackageName());
    }

    public static int getAppIcon(String pkg) {
        // Returns 0 instead of a drawable id when the remote app is not ready.
        if (!bookworm.isReady()) {
            return 0;
        }
        // A null package means this app. Only org.zaldeno.bookworm gets ic_hermes; any other name
        // gets ic_evillage.
        String p=(pkg==null?App.me.getPackageName():pkg);
        if (p.equals("org.zaldeno.bookworm"))
            return R.drawable.ic_hermes;
        return R.drawable.ic_evillage;
    }

    /**
     * Returns counts for card types 0 to 3. The cutoff is the end of the given day, or of today when
     * day is null. Long.MAX_VALUE passes through unchanged, and the cutoff is never earlier than
     * day. With a null box, both stores are summed, and an unavailable remote store adds 0.
     */
    public static long[] getCardCounts(AnkiCardBox box, Long day) {
        // The nested condition keeps Long.MAX_VALUE away from getEndOfDay. Any other day, or the
        // current time when day is null, is passed to it.
        long time = (day != null && day==Long.MAX_VALUE ?day: AppUtils.getEndOfDay(day != null ? day : System.currentTimeMillis()));
        if (day != null && time < day)
            time = day;
        long[] result;

        if (box == null) {
            result = new long[4];
            // Index i holds the count for card type i, so result[2] is the type 2 count summed
            // over both stores.
            result[0] = countCards(null, time, (short) 0, false) + countCards(null, time, (short) 0, true);
            result[1] = countCards(null, time, (short) 1, false) + countCards(null, time, (short) 1, true);
            result[2] = countCards(null, time, (short) 2, false) + countCards(null, time, (short) 2, true);
            result[3] = countCards(null, time, (short) 3, false) + countCards(null, time, (short) 3, true);
        } else {
            result = new long[4];
            // isOwnBox reads the package name stamped by getBoxItems, so a remote box is counted
            // in the remote store under the same title.
            result[0] = countCards(box.getTitle(), time, (short) 0, isOwnBox(box));
            result[1] = countCards(box.getTitle(), time, (short) 1, isOwnBox(box));
            result[2] = countCards(box.getTitle(), time, (short) 2, isOwnBox(box));
            result[3] = countCards(box.getTitle(), time, (short) 3, isOwnBox(box));
        }
        return result;
    }

    public static AnkiCardStore selectStore (boolean self){
        // null is returned only for the remote side. The local catalog is returned regardless of
        // state.
        if (self) {
            return catalog;
        } else {
            if (bookworm.isReady()) {
                return bookworm;
            } else {
                return null;
            }
        }
    }

    public static ServiceError importCards (final Context context, final Switchable m){
        // All remote cards are fetched before the local database is opened.
        List<AnkiCard> cards = bookworm.getAllCards();
        try {
            AppLogger.logInfo("importing");
            CatalogDatabaseHelper helper = new CatalogDatabaseHelper(App.me);
            final SQLiteDatabase db = helper.getWritableDatabase();
            final List<AnkiCard> fcards = cards;
            ConnectionSource connectionSource = helper.getConnectionSource();
            try {
                // Every insert runs in one transaction, so an exception partway rolls the whole
                // import back instead of leaving part of it.
                TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                    @Override
                    public Void call() {
                        DatabaseUtils.InsertHelper ih = null;
                        try {
                            int progress = 0;
                            int count = fcards.size();
                            // Progress is reported about once per percent. Math.max keeps div at
                            // least 1, and an empty list skips the loop, so count is never used as
                            // a divisor.
                            int div = Math.max(1, count / 100);
                            ih = new DatabaseUtils.InsertHelper(db, "AnkiCard");
                            for (AnkiCard c : fcards) {
                                ih.prepareForInsert();
                                // The remote id is cleared before conversion. The box name gets
                                // the remote prefix, so an imported box title differs from the
                                // same local title by that prefix.
                                c.setId(null);
                                c.setBox(bookworm.getPrefix()+c.getBox());
                                ih.insert(AnkiCardCatalog.toValues(c));
                                if (m != null) {
                                    // progress++ tests the old value and reports the new one. With
                                    // 250 cards div is 2: the first card is tested at 0 and
                                    // reports 1*100/250 = 0, and the third is tested at 2 and
                                    // reports 3*100/250 = 1.
                                    if (progress++ % div == 0) {
                                        m.setState(progress * 100 / count);
                                    }
                                }
                            }
                        } finally {
                            if (ih != null) {
                                ih.close();
                            }
                            db.setLockingEnabled(true);
                        }
                        return null;
                    }
                });
                // OK is returned once the transaction completes; the finally block still runs
                // first.
                return ServiceError.OK;
            } finally {
                // Closing the database and creating default boxes run whether the import succeeded
                // or threw. Each step prints its own error, so a failure in one cannot stop the
                // other.
                try {
                    db.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    AnkiCardHelper.createDefaultBoxes();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e){
            // Any failure in opening the database or in the transaction is logged and reported as
            // GENERAL.
            AppLogger.log("restore failed",e);
        }
        return ServiceError.GENERAL;
    }

}
