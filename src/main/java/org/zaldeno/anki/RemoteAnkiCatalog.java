/*
 * Exposes another installed app's flashcards and boxes as an AnkiCardCatalog by sending every read
 * and write through the ContentResolver to the two fixed provider URIs in AnkiProviderInfo. The
 * package name passed to the constructor does not change those URIs; it is stamped onto each card
 * and box returned, used to check install state and version, and used to pick a prefix and app
 * title. Card rows are mapped back into AnkiCard objects through the superclass DAOs. Every cursor
 * is closed in a finally block. Most provider failures are caught and turned into a default result
 * (false, 0, -1, null or an empty list), so callers never see the exception.
 */
package org.zaldeno.anki;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.android.AndroidDatabaseResults;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class RemoteAnkiCatalog extends AnkiCardCatalog {

    /**
     * Set once in the constructor. It tags every card and box this catalog returns, and it is the
     * package checked by isPackageInstalled and isVersionCompatible.
     */
    private String packageName;

    public RemoteAnkiCatalog(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Every provider call in this class gets its ContentResolver and PackageManager through this
     * accessor.
     */
    private static Context appContext() {
        return App.me;
    }

    /*===========BOX============*/

    @Override
    public boolean renameBox(String oldTitle, String newTitle) {
        // The rename is refused when the new title already exists, or when the old title is the
        // reserved default or all box. Those titles are compared case-insensitively. After the box
        // row is renamed, the cards still carry the old box title, so updateCardBoxes moves them
        // too. Success requires both steps to report a change.
        boolean res = containsBox(newTitle);
        if (!res && !oldTitle.equalsIgnoreCase(AnkiCardBox.DEFAULT_BOX.getTitle()) && !oldTitle.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
            try {
                ContentValues values = new ContentValues();
                values.put("title", newTitle);

                res = appContext().getContentResolver()
                        .update(AnkiProviderInfo.BOX_URI, values, "title like ? ", new String[]{String.valueOf(oldTitle)}) > 0;
                if (res) {
                    res = (updateCardBoxes(oldTitle, newTitle) > 0);
                }
            } catch (Throwable t) {
                AppLogger.log("failed update!", t);
                res = false;
            }
        } else res = false;

        return res;
    }

    @Override
    public boolean containsBox(String title) {
        boolean res = false;
        Cursor c = null;
        try {
            // Counts matching box rows rather than fetching them. If the query throws or returns
            // no row, the result stays false.
            c = appContext().getContentResolver().query(AnkiProviderInfo.BOX_URI,
                    new String[]{"COUNT (*)"},
                    "title like ?", new String[]{title}, null);
            if (c.moveToNext()) {
                long count = c.getLong(0);
                res = count > 0;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    @Override
    public List<AnkiCard> getAllCards() {
        List<AnkiCard> userMaps = new ArrayList<>();
        Cursor c = null;
        try {

            // A null projection returns every column. cursorToCards needs that because it maps
            // each row as a full select-star row.
            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.CARD_URI, null, null, null, null);

            // The assignment happens only if mapping finishes. If it throws partway through, the
            // empty list created above is returned instead of a partial one.
            userMaps = cursorToCards(c);

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return userMaps;
    }

    @Override
    public boolean deleteBox(String title) {
        try {

            if (TextUtils.isEmpty(title)) {
                return false;
            }

            // The all and default boxes can never be deleted. Any other title that matches no row
            // still returns true, because only an exception makes this method fail.
            if (title.equalsIgnoreCase(AnkiCardBox.ALL.getTitle()) || title.equalsIgnoreCase(AnkiCardBox.DEFAULT_BOX.getTitle()))
                return false;

            int dr = appContext().getContentResolver().delete(AnkiProviderInfo.BOX_URI, "title like ?", new String[]{title});
            // Cards are removed only when at least one box row was deleted. Deleting an unknown
            // title therefore leaves cards that carry that box name.
            if (dr > 0) {
                deleteCardsInBox(title);
            }

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean createBox(String title) {
        if (TextUtils.isEmpty(title)) {
            return false;
        }

        // Reserved titles and existing titles are rejected before any insert. Reserved titles are
        // compared ignoring case.
        if (title.equalsIgnoreCase(AnkiCardBox.ALL.getTitle()) || title.equalsIgnoreCase(AnkiCardBox.DEFAULT_BOX.getTitle()))
            return false;

        if (containsBox(title)) {
            return false;
        }

        try {
            AnkiCardBox d = new AnkiCardBox(title);
            Uri rRecord = appContext().getContentResolver().insert(AnkiProviderInfo.BOX_URI, boxToValues(d));
            // Success needs a returned URI whose trailing id is positive. If the last segment is
            // not a number, parseId throws, and the catch below turns that into false.
            return rRecord != null && ContentUris.parseId(rRecord) > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<AnkiCard> findCardsByWord(String word) {
        List<AnkiCard> userMaps = null;
        Cursor c = null;
        try {
            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.CARD_URI, null, "word like ?", new String[]{String.valueOf(word)}, null);
            // The list is created only after the query succeeds. A failed query therefore returns
            // null, while a word with no matches returns an empty list.
            userMaps = new ArrayList<>();
            while (c.moveToNext()) {
                AndroidDatabaseResults mResult = new AndroidDatabaseResults(c, null, false);
                AnkiCard dictItem = (AnkiCard) cardDao().mapSelectStarRow(mResult);
                dictItem.setPackageName(packageName);
                userMaps.add(dictItem);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            userMaps = null;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return userMaps;
    }

    @Override
    public int deleteCardsInBox(String box) {
        try {
            // Returns the provider's count of deleted rows, or 0 if the call throws. Boxes are
            // matched exactly here, not with LIKE as in the box queries.
            return appContext().getContentResolver()
                    .delete(AnkiProviderInfo.CARD_URI, "box = ?", new String[]{box});
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return 0;
    }

    public String getPrefix() {
        // Only the two known package names map to a prefix. Any other name throws, so the
        // constructor argument must be one of these.
        switch (packageName) {
            case "org.zaldeno.evillage":
                return "EnVillage_";

            case "org.zaldeno.bookworm":
                return "Hermes_";

            default:
                throw new RuntimeException("Not set!");

        }
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Reads a raw boolean preference. This is separate from whether the companion app is present.
     */
    public boolean isIntegrationEnabled(){
        return UserPrefs.getBoolPrefRaw("PREFS_ENABLE_INTEGRATED_ANKI");
    }

    public boolean isPackageInstalled(){
        return AppUtils.isPackageInstalled(App.me, packageName);
    }

    /**
     * Any exception from the package checks is swallowed and reported as unavailable.
     */
    public boolean isAvailable() {
        try {
            return isPackageInstalled() && isVersionCompatible();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Ready means the user preference is on, the package is installed and its versionCode passes
     * isVersionCompatible.
     */
    public boolean isReady() {
        return (isIntegrationEnabled() && isAvailable());
    }

    public boolean isVersionCompatible() {
        int schemaVersion = AnkiProviderInfo.getSchemaVersion(appContext());

        PackageManager pm = appContext().getPackageManager();

        try {
            int targetVersion = pm.getPackageInfo(packageName, 0).versionCode;
            // The installed versionCode must be at least the schema version. With getSchemaVersion
            // returning 130, versionCode 129 fails and 130 or higher passes. A missing package
            // throws and also ends as false.
            if (targetVersion >= schemaVersion) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void deleteAll() {
        try {
            // A null selection deletes every card row the provider exposes. Box rows are left
            // untouched.
            appContext().getContentResolver().delete(AnkiProviderInfo.CARD_URI, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public AnkiCard getCardById(Long id) {
        Cursor c = null;
        try {

            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.CARD_URI, null, "id = ?", new String[]{String.valueOf(id)}, null);

            // Only the first matching row is read. If nothing matches or the query fails, the
            // method returns null.
            if (c.moveToNext()) {
                AndroidDatabaseResults mResult = new AndroidDatabaseResults(c, null, false);
                AnkiCard dictItem = (AnkiCard) cardDao().mapSelectStarRow(mResult);
                dictItem.setPackageName(packageName);
                return dictItem;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    public void resetAllCards() {

    }

    @Override
    public AnkiCard getCardByWord(String word) {
        return null;
    }

    @Override
    public boolean mergeBox(String title, String top) {
        return false;
    }

    @Override
    public List<AnkiCardBox> listBoxes() {
        List<AnkiCardBox> boxes = new ArrayList<>();
        Cursor c = null;
        try {
            // DISTINCT collapses duplicate titles. The default box is excluded by exact title, so
            // getBoxItems can add it back at a fixed position.
            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.BOX_URI, new String[]{"DISTINCT title"},
                            "title != ?", new String[]{AnkiCardBox.DEFAULT_BOX.getTitle()}, null);

            while (c.moveToNext()) {
                AnkiCardBox t = new AnkiCardBox();
                t.setTitle(c.getString(0));
                t.setPackageName(packageName);
                boxes.add(t);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // After a failure, any boxes read before the error are dropped and an empty list is
            // returned.
            boxes = new ArrayList<>();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return boxes;
    }

    @Override
    public int updateCardBoxes(String oldTitle, String newBox) {
        try {
            ContentValues values = new ContentValues();
            values.put("box", newBox);

            // The provider's row count is ignored. This returns 1 whenever the update does not
            // throw, even if no card was in the old box, so renameBox counts an empty box as
            // success.
            appContext().getContentResolver()
                    .update(AnkiProviderInfo.CARD_URI, values, "box = ?", new String[]{oldTitle});

            return 1;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int deleteCard(Long id) {
        try {
            // Returns the number of deleted rows, or -1 if the call throws. Callers can tell that
            // case apart from 0, which means no card had that id.
            return appContext().getContentResolver()
                    .delete(AnkiProviderInfo.CARD_URI, "id = ?", new String[]{String.valueOf(id)});
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int updateCard(AnkiCard card) {
        try {
            // Matches on the card's current id, so the card must already have been added. The
            // result is the provider's updated-row count, or 0 on failure.
            ContentValues values = toValues(card);
            return appContext().getContentResolver()
                    .update(AnkiProviderInfo.CARD_URI, values, "id = ?", new String[]{String.valueOf(card.getId())});
        } catch (Exception t) {
            AppLogger.log("failed update!", t);
        }

        return 0;
    }

    @Override
    public List<AnkiCard> listCards(String box, long fromDate, Short cardType) {
        List<AnkiCard> cards = new ArrayList<>();
        Cursor c = null;

        // Type 0 disables the due-date filter. Setting fromDate to Long.MAX_VALUE makes "dueDate
        // <= ?" true for every row, so all type-0 cards come back whatever their due date.
        if (cardType != null) {
            if (cardType == 0) {
                fromDate = Long.MAX_VALUE;
            }
        }

        try {
            String sortOrder =
                    "dueDate ASC";

            // The where clause and the argument list grow in step, so each ? lines up with its
            // value. For example, type 2 in box "B" gives "dueDate <= ? AND type = ? AND box = ?"
            // with three arguments. A null box, or the all-box title, adds no box filter.
            String where = "dueDate <= ?";
            List<String> criteria = new ArrayList<>();
            criteria.add(String.valueOf(fromDate));

            if (cardType != null) {
                where += " AND type = ?";
                criteria.add(String.valueOf(cardType));
            }

            if (box != null && !box.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
                where += " AND box = ?";
                criteria.add(box);
            }

            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.CARD_URI, null, where, criteria.toArray(new String[0]), sortOrder);

            cards = cursorToCards(c);

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return cards;
    }

    @Override
    public List<AnkiCard> findCards(String box, long fromDate, Short cardType) {
        if (cardType != null) {
            if (cardType == 0) {
                fromDate = Long.MAX_VALUE;
            }
        }

        Cursor c = null;
        List<AnkiCard> cards = null;
        try {
            String sortOrder =
                    "dueDate ASC";


            String where = "dueDate <= ?";
            List<String> criteria = new ArrayList<>();
            criteria.add(String.valueOf(fromDate));

            if (cardType != null) {
                where += " AND type = ?";
                criteria.add(String.valueOf(cardType));
            }

            if (box != null && !box.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
                where += " AND box = ?";
                criteria.add(box);
            }

            // Only the id column is requested. Each result is a stub AnkiCard holding just the id
            // and package name, in ascending due-date order. The full card has to be loaded
            // separately, for example with getCardById.
            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.CARD_URI, new String[]{"id"},
                            where, criteria.toArray(new String[0]), sortOrder);
            cards = new ArrayList<>();
            while (c.moveToNext()) {
                AnkiCard m = new AnkiCard();
                m.setId(c.getLong(0));
                m.setPackageName(packageName);
                cards.add(m);
            }

        } catch (Throwable t) {
            t.printStackTrace();
            // On failure this returns an empty list rather than null, unlike findCardsByWord.
            cards = new ArrayList<>();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return cards;
    }

    @Override
    public List<AnkiCard> listCardsDueBy(String box, long afterDate) {
        return null;
    }

    @Override
    public void addCard(AnkiCard card) {
        try {
            ContentValues values = toValues(card);

            // The returned URI's trailing id is written back into the passed card along with the
            // package name. If the insert returns null or throws, the card is left unchanged.
            Uri rRecord = appContext().getContentResolver().insert(AnkiProviderInfo.CARD_URI, values);
            if (rRecord != null) {
                card.setId(ContentUris.parseId(rRecord));
                card.setPackageName(packageName);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public long countCards(String box, long fromDate, Short cardType) {
        if (cardType != null) {
            // Unlike listCards and findCards, types 0 and 3 both lift the due-date limit here. A
            // count for type 3 can therefore include cards those list methods would leave out.
            if (cardType == 0 || cardType == 3) {
                fromDate = Long.MAX_VALUE;
            }
        }

        long res = 0;
        Cursor c = null;
        try {
            String where = "dueDate <= ? ";
            List<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(String.valueOf(fromDate));

            if (cardType != null) {
                where += " AND type = ? ";
                selectionArgs.add(String.valueOf(cardType));
            }

            if (box != null && !box.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
                where += " AND box = ?";
                selectionArgs.add(box);
            }

            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.CARD_URI,
                            new String[]{"COUNT (*)"},
                            where, selectionArgs.toArray(new String[0]), null);
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    @Override
    public long countCardsInBox(String box) {
        long res = 0;
        Cursor c = null;
        try {
            String where = "";
            List<String> selectionArgs = new ArrayList<>();


            // With no box filter, an empty selection string and no arguments are sent, so every
            // card is counted.
            if (box != null && !box.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
                where += " box = ?";
                selectionArgs.add(box);
            }

            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.CARD_URI,
                            new String[]{"COUNT (*)"},
                            where, selectionArgs.toArray(new String[0]), null);
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    @Override
    public boolean shiftDueDates(Long id) {
        return false;
    }

    /**
     * Each row is mapped by the card DAO as a full select-star row and then tagged with this
     * catalog's package name. The caller owns the cursor and closes it.
     */
    private List<AnkiCard> cursorToCards(Cursor cursor) throws java.sql.SQLException {
        List<AnkiCard> userMaps = new ArrayList<>();
        while (cursor.moveToNext()) {
            AndroidDatabaseResults mResult = new AndroidDatabaseResults(cursor, null, false);
            AnkiCard dictItem = (AnkiCard) cardDao().mapSelectStarRow(mResult);
            dictItem.setPackageName(packageName);
            userMaps.add(dictItem);
        }

        return userMaps;
    }

    @Override
    public long countAllCards() {
        long res = 0;
        Cursor c = null;
        try {

            c = appContext().getContentResolver()
                    .query(AnkiProviderInfo.CARD_URI,
                            new String[]{"COUNT (*)"},
                            null, null, null);
            if (c.moveToNext()) {
                res = c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    @Override
    public List<WordBox> getBoxItems() {
        List<WordBox> res = new ArrayList<>();

        Cursor c = null;
        try {
            // Uses the full box rows, not DISTINCT titles. cursorToBoxes maps each row through the
            // box DAO.
            c = appContext().getContentResolver().query(AnkiProviderInfo.BOX_URI, null, null, null, null);
            List<AnkiCardBox> list = cursorToBoxes(c);

            for (AnkiCardBox box : list) {
                res.add(new WordBox(box.getTitle(), box));
            }

            // The all and default entries are pinned at positions 0 and 1 with localized labels,
            // after the provider boxes are added. They are reached only if the query and mapping
            // succeed; otherwise the list comes back empty.
            res.add(0, new WordBox(App.me.getString(R.string.anki_box_all), new AnkiCardBox(AnkiCardBox.ALL.getTitle())));
            res.add(1, new WordBox(App.me.getString(R.string.anki_box_default), new AnkiCardBox(AnkiCardBox.DEFAULT_BOX.getTitle())));


        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    public String getAppTitle(Context context){
        // Like getPrefix, this throws for any package other than the two handled cases.
        switch (packageName){
            case "org.zaldeno.bookworm":
                return context.getString(R.string.hermes_fa);

            case "org.zaldeno.evillage":
                return context.getString(R.string.evillage);

            default:
                throw new RuntimeException("Not set!");

        }
    }

    /**
     * Mirrors cursorToCards for box rows. Each AnkiCardBox is tagged with this catalog's package
     * name, and the cursor is left open for the caller.
     */
    private List<AnkiCardBox> cursorToBoxes(Cursor cursor) throws java.sql.SQLException {
        List<AnkiCardBox> userMaps = new ArrayList<>();
        while (cursor.moveToNext()) {
            AndroidDatabaseResults mResult = new AndroidDatabaseResults(cursor, null, false);
            AnkiCardBox cardBox = (AnkiCardBox) boxDao().mapSelectStarRow(mResult);
            cardBox.setPackageName(packageName);
            userMaps.add(cardBox);
        }

        return userMaps;
    }

}
