package org.zaldeno.anki;

import android.content.ContentValues;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;

/**
 * The cards and boxes of this app, kept in the catalog database. SQL errors are printed and
 * turned into a neutral result, as in the other stores. RemoteAnkiCatalog overrides the storage
 * methods; the scheduling (reviewCard) is shared and writes through updateCard.
 */
public class AnkiCardCatalog implements AnkiCardStore {

    public enum Easing {AGAIN, HARD, GOOD, EASY, FINISH, RESET}

    public static final long NINETY_DAYS_MILLIS = 7776000000L;

    /**
     * First step of a new or failed card: 10 minutes.
     */
    private static final long FIRST_STEP_MILLIS = 600000L;
    private static final long DAY_MILLIS = 86400000L;

    /**
     * New cards can be failed, learned or finished at once; cards in study or review also get
     * HARD; finished cards can be started over, failed or finished again.
     */
    public static Easing[] availableEasings(AnkiCard card) {
        short type = card.getType() != null ? card.getType() : 0;
        switch (type) {
            case 0:
                return new Easing[]{Easing.AGAIN, Easing.GOOD, Easing.EASY, Easing.FINISH};
            case 3:
                return new Easing[]{Easing.RESET, Easing.AGAIN, Easing.FINISH};
            default:
                return new Easing[]{Easing.AGAIN, Easing.HARD, Easing.GOOD, Easing.EASY, Easing.FINISH};
        }
    }

    /**
     * Time until the card is due again after this answer. AGAIN restarts at 10 minutes; HARD
     * repeats the last step (at least a day); GOOD doubles it and EASY quadruples it, starting
     * from one and four days; nothing goes beyond ninety days, where a card counts as finished.
     * RESET makes the card due at once.
     */
    public static long nextInterval(AnkiCard card, Easing easing) {
        long step = card.getLastStep() != null ? card.getLastStep() : FIRST_STEP_MILLIS;
        long interval;
        switch (easing) {
            case AGAIN:
                interval = FIRST_STEP_MILLIS;
                break;
            case HARD:
                interval = Math.max(DAY_MILLIS, step);
                break;
            case GOOD:
                interval = step < DAY_MILLIS ? DAY_MILLIS : step * 2;
                break;
            case EASY:
                interval = step < DAY_MILLIS ? 4 * DAY_MILLIS : step * 4;
                break;
            case RESET:
                interval = 0;
                break;
            case FINISH:
            default:
                interval = NINETY_DAYS_MILLIS;
                break;
        }
        return Math.min(interval, NINETY_DAYS_MILLIS);
    }

    /**
     * Column values of a card for raw inserts and provider updates. A null id is left out so that
     * SQLite assigns one.
     */
    public static ContentValues toValues(AnkiCard card) {
        ContentValues values = new ContentValues();
        if (card.getId() != null) {
            values.put("id", card.getId());
        }
        values.put("word", card.getWord());
        values.put("sample", card.getSample());
        values.put("createDate", card.getCreateDate());
        values.put("dueDate", card.getDueDate());
        values.put("type", card.getType());
        values.put("lastStep", card.getLastStep());
        values.put("box", card.getBox());
        values.put("viewCount", card.getViewCount());
        values.put("userNote", card.getUserNote());
        return values;
    }

    ContentValues boxToValues(AnkiCardBox box) {
        ContentValues values = new ContentValues();
        values.put("title", box.getTitle());
        return values;
    }

    Dao<AnkiCard, Long> cardDao() throws SQLException {
        CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
        return DaoManager.createDao(helper.getConnectionSource(), AnkiCard.class);
    }

    Dao<AnkiCardBox, Long> boxDao() throws SQLException {
        CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
        return DaoManager.createDao(helper.getConnectionSource(), AnkiCardBox.class);
    }

    /**
     * Boxes whose title is exactly this one, case-insensitive.
     */
    private static Where<AnkiCardBox, Long> titleIs(Where<AnkiCardBox, Long> where, String title) throws SQLException {
        return where.raw("title = ? COLLATE NOCASE", new SelectArg(SqlType.STRING, title));
    }

    private static boolean isReservedTitle(String title) {
        return title.equalsIgnoreCase(AnkiCardBox.ALL.getTitle()) || title.equalsIgnoreCase(AnkiCardBox.DEFAULT_BOX.getTitle());
    }

    /**
     * The shared filter of the card lists and counts: due by cutoff, of the given type and box. A
     * null type or a null or ALL box drops that condition.
     */
    private void whereCards(QueryBuilder<AnkiCard, Long> qb, String box, long cutoff, Short type) throws SQLException {
        Where<AnkiCard, Long> where = qb.where().le("dueDate", cutoff);
        if (type != null) {
            where.and().eq("type", type);
        }
        if (box != null && !box.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
            where.and().eq("box", new SelectArg(box));
        }
    }

    /*===========SCHEDULING============*/

    @Override
    public void reviewCard(AnkiCard card, Easing easing) {
        long interval = nextInterval(card, easing);
        switch (easing) {
            case RESET:
                card.setType((short) 0);
                card.setLastStep(FIRST_STEP_MILLIS);
                card.setViewCount(0);
                break;
            case AGAIN:
                card.setType((short) 1);
                card.setLastStep(interval);
                break;
            case FINISH:
                card.setType((short) 3);
                card.setLastStep(interval);
                break;
            default:
                card.setType((short) (interval >= NINETY_DAYS_MILLIS ? 3 : 2));
                card.setLastStep(interval);
                break;
        }
        if (easing != Easing.RESET) {
            card.setViewCount((card.getViewCount() != null ? card.getViewCount() : 0) + 1);
        }
        card.setDueDate(System.currentTimeMillis() + interval);
        updateCard(card);
    }

    /**
     * Moves the due date of every card by the given milliseconds: positive delays, negative
     * advances.
     */
    @Override
    public boolean shiftDueDates(Long shiftMillis) {
        try {
            cardDao().updateRaw("UPDATE AnkiCard SET dueDate = dueDate + ?", String.valueOf(shiftMillis));
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Puts every card back to the state of a new card.
     */
    public void resetAllCards() {
        try {
            UpdateBuilder<AnkiCard, Long> ub = cardDao().updateBuilder();
            ub.updateColumnValue("type", (short) 0);
            ub.updateColumnValue("lastStep", FIRST_STEP_MILLIS);
            ub.updateColumnValue("dueDate", System.currentTimeMillis());
            ub.updateColumnValue("viewCount", 0);
            ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*===========CARDS============*/

    @Override
    public long countCards(String box, long cutoff, Short type) {
        if (type != null && (type == 0 || type == 3)) {
            cutoff = Long.MAX_VALUE;
        }
        try {
            QueryBuilder<AnkiCard, Long> qb = cardDao().queryBuilder();
            whereCards(qb, box, cutoff, type);
            qb.setCountOf(true);
            return cardDao().countOf(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public List<AnkiCard> listCards(String box, long cutoff, Short type) {
        if (type != null && type == 0) {
            cutoff = Long.MAX_VALUE;
        }
        try {
            QueryBuilder<AnkiCard, Long> qb = cardDao().queryBuilder().orderBy("dueDate", true);
            whereCards(qb, box, cutoff, type);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * As listCards, but the cards carry only their id.
     */
    @Override
    public List<AnkiCard> findCards(String box, long cutoff, Short type) {
        if (type != null && type == 0) {
            cutoff = Long.MAX_VALUE;
        }
        try {
            QueryBuilder<AnkiCard, Long> qb = cardDao().queryBuilder().selectColumns("id").orderBy("dueDate", true);
            whereCards(qb, box, cutoff, type);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Cards whose word matches (LIKE); null when the query fails.
     */
    @Override
    public List<AnkiCard> findCardsByWord(String word) {
        try {
            return cardDao().queryBuilder().where().like("word", new SelectArg(word)).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cards whose word matches (LIKE) and that fall due by the given time, earliest first.
     */
    @Override
    public List<AnkiCard> listCardsDueBy(String word, long dueBy) {
        try {
            return cardDao().queryBuilder().orderBy("dueDate", true).where()
                    .like("word", new SelectArg(word)).and().le("dueDate", dueBy).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AnkiCard getCardByWord(String word) {
        try {
            return cardDao().queryBuilder().where().like("word", new SelectArg(word)).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long countCardsInBox(String box) {
        try {
            if (box == null || box.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
                return cardDao().countOf();
            }
            return cardDao().queryBuilder().where().eq("box", new SelectArg(box)).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public long countAllCards() {
        try {
            return cardDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public List<AnkiCard> getAllCards() {
        try {
            return cardDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    @Override
    public AnkiCard getCardById(Long id) {
        try {
            return cardDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts the card; its id is set from the new row.
     */
    @Override
    public void addCard(AnkiCard card) {
        try {
            cardDao().create(card);
        } catch (SQLException e) {
            AppLogger.log("failed adding card", e);
        }
    }

    /**
     * Writes the card over the row with its id. Returns the rows updated, 0 on failure.
     */
    @Override
    public int updateCard(AnkiCard card) {
        try {
            return cardDao().update(card);
        } catch (SQLException e) {
            AppLogger.log("failed update!", e);
        }
        return 0;
    }

    /**
     * Deletes the card with this id. Returns the rows deleted, -1 on failure.
     */
    @Override
    public int deleteCard(Long id) {
        try {
            return cardDao().deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Deletes every card; the boxes stay.
     */
    public void deleteAll() {
        try {
            DeleteBuilder<AnkiCard, Long> db = cardDao().deleteBuilder();
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deleteCardsInBox(String box) {
        try {
            DeleteBuilder<AnkiCard, Long> db = cardDao().deleteBuilder();
            db.where().eq("box", new SelectArg(box));
            return db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*===========BOX============*/

    /**
     * Box titles other than the reserved ones: the stored boxes and any title the cards name, so
     * boxes come back after a restore or import that only brought cards.
     */
    public List<AnkiCardBox> listBoxes() {
        List<AnkiCardBox> boxes = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        try {
            for (AnkiCardBox box : boxDao().queryBuilder().orderBy("id", true).query()) {
                titles.add(box.getTitle());
            }
            for (String[] row : cardDao().queryRaw("SELECT DISTINCT box FROM AnkiCard")) {
                titles.add(row[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return boxes;
        }
        List<String> seen = new ArrayList<>();
        for (String title : titles) {
            if (TextUtils.isEmpty(title) || isReservedTitle(title) || seen.contains(title.toLowerCase())) {
                continue;
            }
            seen.add(title.toLowerCase());
            boxes.add(new AnkiCardBox(title));
        }
        return boxes;
    }

    @Override
    public List<WordBox> getBoxItems() {
        List<WordBox> res = new ArrayList<>();
        res.add(new WordBox(App.me.getString(R.string.anki_box_all), new AnkiCardBox(AnkiCardBox.ALL.getTitle())));
        res.add(new WordBox(App.me.getString(R.string.anki_box_default), new AnkiCardBox(AnkiCardBox.DEFAULT_BOX.getTitle())));
        for (AnkiCardBox box : listBoxes()) {
            res.add(new WordBox(box.getTitle(), box));
        }
        return res;
    }

    /**
     * True when a box with this title (case-insensitive) is stored.
     */
    @Override
    public boolean containsBox(String title) {
        try {
            return titleIs(boxDao().queryBuilder().where(), title).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores a new box. Empty, reserved and existing titles are refused.
     */
    public boolean createBox(String title) {
        if (TextUtils.isEmpty(title) || isReservedTitle(title) || containsBox(title)) {
            return false;
        }
        try {
            return boxDao().create(new AnkiCardBox(title)) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Renames box oldTitle to newTitle and moves its cards. Refused when newTitle is taken or
     * either title is reserved.
     */
    @Override
    public boolean renameBox(String oldTitle, String newTitle) {
        if (TextUtils.isEmpty(newTitle) || isReservedTitle(oldTitle) || isReservedTitle(newTitle) || containsBox(newTitle)) {
            return false;
        }
        try {
            UpdateBuilder<AnkiCardBox, Long> ub = boxDao().updateBuilder();
            ub.updateColumnValue("title", new SelectArg(newTitle));
            titleIs(ub.where(), oldTitle);
            if (ub.update() <= 0) {
                boxDao().create(new AnkiCardBox(newTitle));
            }
            return updateCardBoxes(oldTitle, newTitle) >= 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges box oldTitle into the existing box newTitle: its cards move and the box goes.
     */
    @Override
    public boolean mergeBox(String oldTitle, String newTitle) {
        if (isReservedTitle(oldTitle) || newTitle.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
            return false;
        }
        if (updateCardBoxes(oldTitle, newTitle) < 0) {
            return false;
        }
        try {
            DeleteBuilder<AnkiCardBox, Long> db = boxDao().deleteBuilder();
            titleIs(db.where(), oldTitle);
            db.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the box and its cards. Empty and reserved titles are refused.
     */
    @Override
    public boolean deleteBox(String title) {
        if (TextUtils.isEmpty(title) || isReservedTitle(title)) {
            return false;
        }
        try {
            DeleteBuilder<AnkiCardBox, Long> db = boxDao().deleteBuilder();
            titleIs(db.where(), title);
            db.delete();
            deleteCardsInBox(title);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Moves the cards of box oldTitle to newBox. Returns the cards moved, -1 on failure.
     */
    public int updateCardBoxes(String oldTitle, String newBox) {
        try {
            UpdateBuilder<AnkiCard, Long> ub = cardDao().updateBuilder();
            ub.updateColumnValue("box", new SelectArg(newBox));
            ub.where().eq("box", new SelectArg(oldTitle));
            return ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Moves every card of box source into box dest.
     */
    public boolean moveCards(String source, String dest) {
        if (TextUtils.isEmpty(dest) || dest.equalsIgnoreCase(AnkiCardBox.ALL.getTitle())) {
            return false;
        }
        return updateCardBoxes(source, dest) >= 0;
    }
}
