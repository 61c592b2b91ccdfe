/*
 * Static helpers for a spaced-repetition flashcard feature. They fetch cards by stage through
 * AnkiCardRouter, turn scheduling intervals into readable text, and write and read a binary backup
 * of every card. They also build the dialogs for adding, editing, picking and bulk-adding cards
 * and for creating, renaming or merging groups, and they manage weekly reminder alarms. Backup,
 * header reading and restore share one record layout, so a field added in one place must be added
 * in all three. Restore parses the whole file into memory before one transaction clears and
 * refills the tables, and it always recreates boxes from getBoxChoices at the end. Most dialogs
 * are built in a runnable posted to DialogHelper.createHandler, and their database work runs on
 * plain threads that post results back.
 */
package org.zaldeno.anki;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import app.spinner.ItemArrayAdapter;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.SpinnerItem;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.dal.model.Card;
import org.zaldeno.ebookpal.service.CancelException;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.subelements.RuntimeWord;
import org.zaldeno.evillage.receiver.GeneralReceiver;
import org.zaldeno.evillage.screens.WordEntry;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.Placeholder;
import org.zaldeno.utils.ServiceError;

/**
 * Has no instance state. Every member except the nested adapter is static, and the only mutable
 * static field is lastShowTime, which all callers of showAddCardDialog share.
 */
public class AnkiCardHelper {

    /**
     * Supplies the context for the string lookups in describeEasing and getEasingLabel, so those
     * methods need App.me to be set before they are called.
     */
    private static Context getAppContext() {
        return App.me;
    }

    /**
     * Time of the last showAddCardDialog call that passed the 1.5 second guard. It starts at 0 and
     * is written only after the guard passes.
     */
    private static long lastShowTime = 0;

    /**
     * Returns three lists indexed by stage, where slot n holds the result of
     * AnkiCardRouter.listCards for stage n. It differs from getCardsByStage only in calling
     * listCards with boxed Short values instead of findCards.
     */
    @Deprecated
    public static List<AnkiCard>[] getCardsByStageLegacy(AnkiCardBox box, long endDate) {
        // Long.MAX_VALUE is passed on unchanged. Any other cutoff is moved to the end of its day
        // by AppUtils.getEndOfDay, so every card due later that same day is included.
        if (endDate != Long.MAX_VALUE) {
            endDate = AppUtils.getEndOfDay(endDate);
        }

        // The array index equals the stage value sent to the router, and callers rely on that.
        // Creating a raw generic array makes the cast unchecked.
        List<AnkiCard>[] stagedCards = new List[3];
        stagedCards[0] = AnkiCardRouter.listCards(box.getTitle(), endDate, Short.valueOf((short) 0), AnkiCardRouter.isOwnBox(box));
        stagedCards[1] = AnkiCardRouter.listCards(box.getTitle(), endDate, Short.valueOf((short) 1), AnkiCardRouter.isOwnBox(box));
        stagedCards[2] = AnkiCardRouter.listCards(box.getTitle(), endDate, Short.valueOf((short) 2), AnkiCardRouter.isOwnBox(box));
        return stagedCards;
    }

    /**
     * Same three-slot layout as the legacy variant, built with AnkiCardRouter.findCards. The
     * own-store flag comes from isOwnBox(box) and is evaluated once per stage query.
     */
    public static List<AnkiCard>[] getCardsByStage(AnkiCardBox box, long endDate) {
        if (endDate != Long.MAX_VALUE) {
            endDate = AppUtils.getEndOfDay(endDate);
        }

        List<AnkiCard>[] stagedCards = new List[3];
        stagedCards[0] = AnkiCardRouter.findCards(box.getTitle(), endDate, (short) 0, AnkiCardRouter.isOwnBox(box));
        stagedCards[1] = AnkiCardRouter.findCards(box.getTitle(), endDate, (short) 1, AnkiCardRouter.isOwnBox(box));
        stagedCards[2] = AnkiCardRouter.findCards(box.getTitle(), endDate, (short) 2, AnkiCardRouter.isOwnBox(box));
        return stagedCards;
    }

    /**
     * Pure delegation: which easings a card offers is decided entirely by
     * AnkiCardCatalog.availableEasings.
     */
    public static AnkiCardCatalog.Easing[] getEasings(AnkiCard c) {
        return AnkiCardCatalog.availableEasings(c);
    }

    /**
     * Cancels the notification posted under id 144. Whatever posts the reminder must use the same
     * id, or this call has no effect.
     */
    public static void cancelAnkiNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        notificationManager.cancel(144);
    }

    /**
     * Builds the two-line text for an answer button: the easing label, a newline, then either the
     * next interval in words or, for FINISH, a fixed don't-ask-again string.
     */
    public static String describeEasing(AnkiCard card, AnkiCardCatalog.Easing easing) {
        // The default branch appears first but Java still matches FINISH by its own case, so every
        // easing except FINISH reaches the interval computation.
        switch (easing) {
            default:
                // The interval is in milliseconds. One "year" here is 31449600000 ms (364 days)
                // and one "month" is 2592000000 ms (30 days), so the units don't follow the
                // calendar.
                long interval = AnkiCardCatalog.nextInterval(card, easing);
                long years = interval / 31449600000L;
                long months = (interval % 31449600000L) / 2592000000L;
                // Worked example: 40 days is 3456000000 ms. That gives years 0, months 3456000000
                // / 2592000000 = 1, and days (3456000000 % 2592000000) / 86400000 = 10.
                long days = (interval % 31449600000L % 2592000000L) / 86400000L;
                // Hours and minutes are taken from the remainder after whole days and whole hours.
                // They don't depend on the year and month split above.
                long hours = (interval % 86400000L) / 3600000L;
                long minutes = (interval % 3600000L) / 60000L;

                // Only one append ever happens. The nested branches pick exactly one phrase.
                StringBuffer buf = new StringBuffer();

                // Shows at most the two largest nonzero units, and the second one is dropped when
                // it is zero. For example, 3 days 5 hours 20 minutes becomes the day and hour
                // phrase joined by the localized "and", and the minutes are left out.
                if (years > 0) {
                    buf.append(years + " " + getAppContext().getString(R.string.easing_year) +
                            (months <= 0 ? "" : (" " + getAppContext().getString(R.string.and) + " " + months + " " + getAppContext().getString(R.string.easing_month))));
                } else {
                    if (months > 0) {
                        buf.append(months + " " + getAppContext().getString(R.string.easing_month) +
                                (days <= 0 ? "" : (" " + getAppContext().getString(R.string.and) + " " + days + " " + getAppContext().getString(R.string.easing_day))));
                    } else {
                        if (days > 0) {
                            buf.append(days + " " + getAppContext().getString(R.string.easing_day) + (hours <= 0 ? "" : (" " + getAppContext().getString(R.string.and) + " " + hours + " " + getAppContext().getString(R.string.easing_hour))));
                        } else {
                            if (hours > 0) {
                                buf.append(hours + " " + getAppContext().getString(R.string.easing_hour));
                            } else {
                                // Reached only when the interval is under one hour. Anything under
                                // 60000 ms prints as 0 of the minute unit, and a negative interval
                                // prints a negative minute count.
                                buf.append(minutes + " " + getAppContext().getString(R.string.easing_min));
                            }
                        }
                    }
                }

                // Label first and duration second, separated by a newline, so the button shows two
                // lines.
                return new StringBuilder().append(getEasingLabel(easing)).append("\n").append(buf.toString()).toString();

            // FINISH never calls nextInterval. A finished card has no next interval to show.
            case FINISH:
                return getEasingLabel(easing) + "\n" + getAppContext().getString(R.string.anki_card_do_not_ask_again);

        }
    }

    /**
     * Maps each easing to its localized label through getAppContext. Any value not listed returns
     * an empty string instead of throwing.
     */
    private static String getEasingLabel(AnkiCardCatalog.Easing easing) {
        switch (easing) {
            case FINISH:
                return getAppContext().getString(R.string.easing_finish);
            case EASY:
                return getAppContext().getString(R.string.easing_easy);
            case HARD:
                return getAppContext().getString(R.string.easing_hard);
            case AGAIN:
                return getAppContext().getString(R.string.easing_again);
            case GOOD:
                return getAppContext().getString(R.string.easing_good);
            case RESET:
                return getAppContext().getString(R.string.easing_reset);
            default:
                return "";

        }
    }

    /**
     * Writes every card in the catalog to toFile. The header is int version 2, int card count and
     * long timestamp, followed by one record per card. If the catalog is empty the file is deleted
     * and nothing is written. Cancelling through switchable throws CancelException out of the
     * loop, and the finally block then flushes and closes, so the cards already written remain in
     * the file.
     */
    public static void backupCards(File toFile, final Switchable switchable) throws IOException {
        FileOutputStream fos = null;
        DataOutputStream distOut = null;

        List<AnkiCard> cardList;
        try {
            cardList = new AnkiCardCatalog().getAllCards();
            // An empty catalog produces no file at all, rather than a header with a zero count.
            // Callers must expect toFile to be absent afterwards.
            if (cardList.size() == 0) {
                toFile.delete();
                return;
            }
            // The stream is opened only after the empty check, so an empty catalog never truncates
            // an existing file before deleting it.
            fos = new FileOutputStream(toFile);
            distOut = new DataOutputStream(fos);

            AppLogger.logInfo("backing up " + cardList.size() + " cards...");

            // Version 2 is the value restoreCards and readBackupHeader switch on. Version 1 marks
            // the legacy layout, which AnkiBackupReader parses.
            distOut.writeInt(2);
            distOut.writeInt(cardList.size());

            // Captured once, so every due date in this backup is stored relative to the same
            // instant. The header timestamp on the next line comes from a second clock read, which
            // readBackupHeader returns as the backup date.
            Long time = System.currentTimeMillis();
            distOut.writeLong(System.currentTimeMillis());
            int progress = 0;

            // Reports progress about once per percent. With 250 cards updateDiv is 2, so setState
            // runs on every second card. Fewer than 100 cards give 0, which is raised to 1 so the
            // modulo below never divides by zero.
            int updateDiv = cardList.size() / 100;
            if (updateDiv == 0) {
                updateDiv = 1;
            }
            // The field order in each record must match the readers exactly: long id, UTF word,
            // UTF sample, long createDate, long due offset, short type, long lastStep, UTF box,
            // int viewCount, UTF note.
            for (AnkiCard c : cardList) {
                progress++;

                // getId, getDueDate, getLastStep and the other boxed getters are unboxed here, so
                // each must be non-null. writeUTF also throws on a null word or box, and on any
                // string longer than 65535 encoded bytes.
                distOut.writeLong(c.getId());
                distOut.writeUTF(c.getWord());
                // A null sample is written as an empty string, and restore turns empty back into
                // null. An empty sample and a missing sample therefore come back the same.
                distOut.writeUTF(c.getSample() != null ? c.getSample() : "");
                distOut.writeLong(c.getCreateDate());
                // Stored as an offset from the backup time, and restore adds its own current time.
                // A card due 2 days after the backup is written as 172800000 and is again due 2
                // days after the restore. Overdue cards get negative offsets and stay overdue.
                distOut.writeLong(c.getDueDate() - time);
                distOut.writeShort(c.getType());
                distOut.writeLong(c.getLastStep());

                distOut.writeUTF(c.getBox());
                distOut.writeInt(c.getViewCount());
                distOut.writeUTF(c.getUserNote() != null ? c.getUserNote() : "");

                // Checked after the card's record has been fully written, so a cancelled file ends
                // on a record boundary. Its header count still says the full size, though.
                if (switchable != null && switchable.isOn()) {
                    throw new CancelException();
                }
                if (switchable != null && progress % updateDiv == 0) {
                    // Integer percent of cards written. For example, 50 of 250 gives 20.
                    switchable.setState(progress * 100 / cardList.size());
                }
            }
            AppLogger.logInfo("DONE backing up " + cardList.size() + " words");
        } finally {
            // A failure while flushing or closing is only printed. An exception from the try
            // block, such as CancelException, still reaches the caller.
            try {
                if (distOut != null)
                    distOut.flush();
                if (fos != null)
                    fos.flush();
                if (distOut != null)
                    distOut.close();
                if (fos != null)
                    fos.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Reads the version and count header, then restores by version. Version 1 is handed to
     * AnkiBackupReader, version 2 is parsed inline, and any other version returns VERSION_TOO_NEW
     * before any table is changed. In both supported versions every card is read into cardList
     * first, so a truncated or corrupt file fails before any delete. One transaction then clears
     * the AnkiCard and AnkiCardBox tables and inserts the list. The inner finally always closes
     * the database and runs createDefaultBoxes, even after a failure or an unknown version.
     */
    public static ServiceError restoreCards(File backupFile, final Switchable switchable) throws IOException, SQLException {
        final List<AnkiCard> cardList = new ArrayList<>();

        DataInputStream dis = null;
        try {
            AppLogger.logInfo("Restoring cards...");
            dis = new DataInputStream(new FileInputStream(backupFile));
            int version = dis.readInt();
            int cardCount = dis.readInt();
            // Skips the header timestamp. Due dates are rebased on the restore time, not on this
            // value.
            dis.readLong();

            AppLogger.logInfo("counts set file is " + cardCount);

            // Based on the header count, not the number of records actually read. max(1, …) keeps
            // the modulo below valid when the count is under 100.
            int updateDiv = Math.max(1, cardCount / 100);

            // The database is opened before the version is known and closed in the inner finally,
            // so the helper's connection is released on every path.
            CatalogDatabaseHelper helper = new CatalogDatabaseHelper(App.me);
            final SQLiteDatabase db = helper.getWritableDatabase();
            final ConnectionSource connection = helper.getConnectionSource();
            try {
                switch (version) {
                    case 1: {
                        AppLogger.logInfo("restoring legacy leitner version...");
                        try {
                            // This stream is closed because AnkiBackupReader reads the file again
                            // from the start through its own stream. The outer finally closes dis
                            // a second time, which a closed FileInputStream tolerates.
                            dis.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The legacy reader gets switchable too, so its parsing phase can report
                        // progress and respond to cancellation on its own terms.
                        List<Card> oldCards = AnkiBackupReader.getInstance().readCards(new FileInputStream(backupFile), switchable);

                        for (int i = 0; i < oldCards.size(); i++) {

                            Card oldCard = oldCards.get(i);
                            AnkiCard c = new AnkiCard();
                            c.setId(oldCard.getId());
                            c.setWord(oldCard.getWord());
                            c.setSample(oldCard.getSample());
                            // Legacy records keep their id, word and sample, but get the restore
                            // time as createDate and are all put in the default box.
                            c.setCreateDate(System.currentTimeMillis());
                            c.setBox(AnkiCardBox.DEFAULT_BOX.getTitle());
                            // Converts the old room number to the new scheduling state. Room 1
                            // gets a 10 minute step (600000 ms): a true studied flag gives type 0
                            // with 0 views, anything else gives type 1 with 1 view. Rooms 2 to 5
                            // become type 2 with steps of 1, 2, 4 and 8 days and view counts 3, 5,
                            // 6 and 7. Room 6 becomes type 3 with NINETY_DAYS_MILLIS and 10 views.
                            // Other room values leave these fields as AnkiCard's defaults.
                            switch (oldCard.getRoom().intValue()) {
                                case 1:
                                    c.setLastStep(600000L);
                                    if (oldCard.getStudied() != null && oldCard.getStudied()) {
                                        c.setType((short) 0);
                                        c.setViewCount(0);
                                    } else {
                                        c.setType((short) 1);
                                        c.setViewCount(1);
                                    }
                                    break;
                                case 2:
                                    c.setLastStep(86400000L);
                                    c.setViewCount(3);
                                    c.setType((short) 2);
                                    break;
                                case 3:
                                    c.setLastStep(172800000L);
                                    c.setViewCount(5);
                                    c.setType((short) 2);
                                    break;
                                case 4:
                                    c.setLastStep(345600000L);
                                    c.setViewCount(6);
                                    c.setType((short) 2);
                                    break;
                                case 5:
                                    c.setLastStep(691200000L);
                                    c.setViewCount(7);
                                    c.setType((short) 2);
                                    break;
                                case 6:
                                    c.setLastStep(AnkiCardCatalog.NINETY_DAYS_MILLIS);
                                    c.setViewCount(10);
                                    c.setType((short) 3);
                                    break;
                            }
                            // The first due date is now plus the mapped step. A room 3 card, for
                            // example, becomes due 172800000 ms (2 days) after the restore.
                            c.setDueDate(System.currentTimeMillis() + c.getLastStep());

                            // The percent divides by the header cardCount, while the loop runs
                            // over oldCards, so the two numbers need to agree for the progress to
                            // read correctly.
                            if (switchable != null && i % updateDiv == 0) {
                                switchable.setState(i * 100 / cardCount);
                            }
                            cardList.add(c);
                        }
                        //now save to db
                        AppLogger.logInfo("read all cards, now deleting old data and inserting...");

                        // Clearing and inserting commit together. If call() throws, ORMLite rolls
                        // the transaction back and the previous cards and boxes stay in place.
                        TransactionManager.callInTransaction(connection, new Callable<Void>() {
                            public Void call() throws SQLException {
                                DatabaseUtils.InsertHelper insert = null;
                                try {

                                    // The box table is emptied as well. createDefaultBoxes in the
                                    // outer finally recreates boxes after this transaction has
                                    // finished.
                                    TableUtils.clearTable(connection, AnkiCard.class);
                                    TableUtils.clearTable(connection, AnkiCardBox.class);


                                    int progress = 0;

                                    int updateDiv = Math.max(1, cardList.size() / 100);


                                    // Writes rows directly to the table named "AnkiCard" with the
                                    // column values from AnkiCardCatalog.toValues. The name must
                                    // match the table ORMLite created for AnkiCard.class. Ids from
                                    // the backup are inserted as they are.
                                    insert = new DatabaseUtils.InsertHelper(db, "AnkiCard");
                                    for (AnkiCard c : cardList) {

                                        insert.prepareForInsert();
                                        insert.insert(AnkiCardCatalog.toValues(c));


                                        // progress only advances when switchable is set, since it
                                        // is used for reporting alone. The +1 lets the last card
                                        // report 100: with 100 cards, progress 99 gives 100 * 100
                                        // / 100.
                                        if (switchable != null) {
                                            if (progress % updateDiv == 0) {
                                                switchable.setState((progress + 1) * 100 / cardList.size());
                                            }
                                            progress++;
                                        }

                                    }
                                } finally {
                                    if (insert != null) {
                                        insert.close();
                                    }
                                    // Runs in the finally, after the insert helper is closed,
                                    // whether or not the inserts succeeded.
                                    db.setLockingEnabled(true);
                                }

                                return null;
                            }
                        });

                        return ServiceError.OK;
                    }
                    case 2: {

                        // Reads exactly cardCount records in the order backupCards wrote them. A
                        // short file throws EOFException, which the outer catch logs and rethrows
                        // before the tables are touched.
                        for (int i = 0; i < cardCount; i++) {
                            AnkiCard c = new AnkiCard();
                            c.setId(dis.readLong());
                            c.setWord(dis.readUTF());
                            String sample = dis.readUTF();
                            // Empty strings were written in place of null, so they are turned back
                            // into null here. The same happens for the user note below.
                            c.setSample(sample.length() > 0 ? sample : null);
                            c.setCreateDate(dis.readLong());
                            // Turns the stored offset back into an absolute time using the current
                            // clock, so the time left until due is kept, not the original date.
                            c.setDueDate(dis.readLong() + System.currentTimeMillis());
                            c.setType(dis.readShort());
                            c.setLastStep(dis.readLong());
                            c.setBox(dis.readUTF());
                            c.setViewCount(dis.readInt());

                            String userNote = dis.readUTF();
                            c.setUserNote(userNote.length() > 0 ? userNote : null);

                            if (switchable != null && i % updateDiv == 0) {
                                switchable.setState(i * 100 / cardCount);
                            }
                            cardList.add(c);
                        }

                        //now save to db
                        AppLogger.logInfo("read all cards, now deleting old data and inserting...");

                        // Same clear-then-insert transaction as the version 1 branch, with the
                        // same rollback behaviour on failure.
                        TransactionManager.callInTransaction(connection, new Callable<Void>() {
                            public Void call() throws SQLException {
                                DatabaseUtils.InsertHelper insert = null;
                                try {

                                    TableUtils.clearTable(connection, AnkiCard.class);
                                    TableUtils.clearTable(connection, AnkiCardBox.class);

                                    int progress = 0;

                                    int updateDiv = Math.max(1, cardList.size() / 100);


                                    insert = new DatabaseUtils.InsertHelper(db, "AnkiCard");
                                    for (AnkiCard c : cardList) {

                                        insert.prepareForInsert();
                                        insert.insert(AnkiCardCatalog.toValues(c));

                                        if (switchable != null) {
                                            if (progress % updateDiv == 0) {
                                                switchable.setState((progress + 1) * 100 / cardList.size());
                                            }
                                            progress++;
                                        }

                                    }

                                } finally {
                                    if (insert != null) {
                                        insert.close();
                                    }
                                    db.setLockingEnabled(true);
                                }

                                return null;
                            }
                        });

                        return ServiceError.OK;
                    }
                    default:
                        // Also returned for version 0 or negative values. Anything besides 1 and 2
                        // is reported as too new, and the tables are left untouched.
                        return ServiceError.VERSION_TOO_NEW;
                }
            } finally {
                try {
                    // Closing is attempted on every path. A failure here is only printed, so it
                    // cannot replace the result or the exception already on its way out.
                    db.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                try {
                    // Runs even when the restore failed or the version was unknown. It makes sure
                    // the boxes listed by getBoxChoices exist again after the box table has been
                    // cleared.
                    createDefaultBoxes();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        } catch (Exception ex) {
            // Logged and then rethrown unchanged, so the caller sees the original IOException,
            // SQLException or runtime exception.
            AppLogger.log("restore failed", ex);
            throw ex;
        } finally {
            try {
                // dis is null here only if opening the file threw. The resulting
                // NullPointerException is caught and printed.
                dis.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Calls createBox for the title of each entry from getBoxChoices, including the ALL and
     * DEFAULT_BOX entries it adds. Each result is only logged. The first exception stops the
     * remaining boxes and is printed.
     */
    public static void createDefaultBoxes() {
        try {
            for (WordBox wb : getBoxChoices()) {
                boolean ok = new AnkiCardCatalog().createBox(wb.box.getTitle());
                AppLogger.logInfo("Creating box " + wb.box.getTitle() + ", " + (ok ? " Done" : " Failed!!"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads just enough of a backup to describe it: version, card count, timestamp and up to five
     * distinct words from the first records. Any failure returns null. Version 1 files are handed
     * to AnkiBackupReader.readHeader.
     */
    public static AnkiBackupHeader readBackupHeader(File backupFile) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(backupFile));
            int version = dis.readInt();

            if (version == 1) {
                // legacy version, read by AnkiBackupReader
                try {
                    // Closed before delegating, because readHeader opens the file again by itself.
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return AnkiBackupReader.getInstance().readHeader(backupFile);
            }

            // Any version other than 1 is parsed with the version-2 layout, and the version read
            // is passed on unchanged in the header.
            int pplCount = dis.readInt();
            long date = dis.readLong();
            List<String> words = new ArrayList<>();
            // Reads at most the first five records. For a backup of 3 cards, the loop reads 3.
            for (int i = 0; i < Math.min(pplCount, 5); i++) {
                dis.readLong();
                String word = dis.readUTF();
                // Duplicate words are skipped, so a backup whose first five records share a word
                // yields a single entry.
                if (!words.contains(word)) {
                    words.add(word);
                }
                // These reads skip the rest of the record in the same order backupCards writes it.
                // Skipping a field or reading it with the wrong type misaligns every later record.
                dis.readUTF();
                dis.readLong();
                dis.readLong();
                dis.readShort();
                dis.readLong();
                dis.readUTF();
                dis.readInt();
                dis.readUTF();
            }
            return new AnkiBackupHeader(version, backupFile, pplCount, date, words);
        } catch (Exception ex) {
            // Any exception, including EOFException from a short file, is turned into a null
            // header, so callers treat null as an unreadable backup.
            return null;
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }


    /**
     * Returns the group choices shown in pickers: ALL and DEFAULT_BOX first with localized names,
     * then each stored box labelled with its raw title. A null from listBoxes returns an empty
     * list, which also leaves out the two fixed entries.
     */
    public static List<WordBox> getBoxChoices() {
        List<AnkiCardBox> boxes = new AnkiCardCatalog().listBoxes();
        if (boxes == null) {
            return new ArrayList<>();
        }
        List<WordBox> result = new ArrayList<>();
        // Fresh AnkiCardBox objects are built from the two titles only, so these entries carry
        // just a title, unlike the stored boxes appended below.
        result.add(new WordBox(App.me.getString(R.string.anki_box_all), new AnkiCardBox(AnkiCardBox.ALL.getTitle())));
        result.add(new WordBox(App.me.getString(R.string.anki_box_default), new AnkiCardBox(AnkiCardBox.DEFAULT_BOX.getTitle())));
        for (AnkiCardBox b : boxes) {
            WordBox wb = new WordBox(b.getTitle(), b);
            result.add(wb);
        }

        return result;
    }

    /**
     * The default box matches case-insensitively and gets its localized name. Any other title, or
     * null, is returned as it is.
     */
    private static String getBoxDisplayName(Context context, String box) {
        if (box !=null && box.equalsIgnoreCase(AnkiCardBox.DEFAULT_BOX.getTitle())) {
            return context.getString(R.string.anki_box_default);
        } else {
            return box;
        }
    }

    /**
     * Delegates to the catalog's count of all cards.
     */
    public static long getCardCount() {
        return new AnkiCardCatalog().countAllCards();
    }


    /**
     * Entry point for saving a looked-up word. Calls that come too close together are dropped.
     * When no card has the word, the new-card editor opens directly. Otherwise a list shows a
     * "create new" row at position 0 followed by the existing cards: picking the first row opens
     * the new-card editor, and picking a card opens the editor for that card.
     */
    public static void showAddCardDialog(final Context context, final String word, final String explain, final String sample, final String[] suggestBoxes, final Runnable onAdded, final Runnable onCancelled) {
        // ignores repeated calls within 1.5 seconds
        if (AppUtils.millisSince(lastShowTime) < 1500) {
            return;
        }
        // Updated only when the guard passes, so a burst of calls is measured from the first
        // accepted one.
        lastShowTime = System.currentTimeMillis();

        // The list is changed below, by an insert at index 0 and by deletions from row buttons, so
        // findCardsByWord must return a list that can be modified.
        final List<AnkiCard> matches = AnkiCardRouter.findCardsByWord(word);

        if (matches == null || matches.size() <= 0) {
            AnkiCardHelper.showNewCardDialog(context, suggestBoxes, word, explain, sample, onAdded, false, onCancelled);
            return;
        }
        // A blank AnkiCard with a null id serves as the create-new row. getView and the selection
        // listener both recognise it by getId() == null.
        matches.add(0, new AnkiCard());


        // The layout id -1 is never inflated, because getView below inflates its own row layout.
        ArrayAdapter<AnkiCard> adapter = new ArrayAdapter<AnkiCard>(context, -1) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.dialogpal_row_select_old_anki_card_or_create_new, parent, false);
                }
                // Both sections are hidden first because a recycled row may still show the other
                // kind, and exactly one is then made visible.
                convertView.findViewById(R.id.linAddNewAnki).setVisibility(View.GONE);
                convertView.findViewById(R.id.linAnkiCardInfo).setVisibility(View.GONE);

                final AnkiCard card = matches.get(position);
                if (card.getId() == null) {
                    convertView.findViewById(R.id.linAddNewAnki).setVisibility(View.VISIBLE);
                } else {
                    // Because position 0 is the create row, existing cards are shown numbered from
                    // 1 in parentheses.
                    convertView.findViewById(R.id.linAnkiCardInfo).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.textWord)).setText(card.getWord() + " (" + position + ")");
                    ((TextView) convertView.findViewById(R.id.textBox)).setText(context.getString(R.string.group) + ": " + AnkiCardHelper.getBoxDisplayName(context, card.getBox()));
                    ImageView img = ((ImageView) convertView.findViewById(R.id.imgPackgeIcon));
                    // An icon id of 0 means the router has no icon for the card's package, so the
                    // image view is collapsed.
                    int icon = AnkiCardRouter.getAppIcon(card.getPackageName());
                    if (icon == 0) {
                        img.setVisibility(View.GONE);
                    } else {
                        img.setVisibility(View.VISIBLE);
                        img.setImageResource(icon);
                    }

                    String sample = card.getSample();
                    if (!TextUtils.isEmpty(sample)) {

                        // Only the sentence part of the stored sample is shown. A malformed sample
                        // makes splitSample return two empty strings, which leaves the text blank.
                        String strs[] = splitSample(sample);
                        ((TextView) convertView.findViewById(R.id.textSample)).setText(strs[0]);
                        convertView.findViewById(R.id.textSample).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.textSample).setVisibility(View.GONE);

                    }
                    convertView.findViewById(R.id.textCreated).setVisibility(View.GONE);
                    convertView.findViewById(R.id.textDueDate).setVisibility(View.GONE);

                    // Newlines in the note are replaced by spaces so it fits one row.
                    if (card.getUserNote() != null) {
                        ((TextView) convertView.findViewById(R.id.textFaExtra)).setText(card.getUserNote().replaceAll("\n", " "));
                        convertView.findViewById(R.id.textFaExtra).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.textFaExtra).setVisibility(View.GONE);
                    }
                    convertView.findViewById(R.id.btnDeleteAnkiCard).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Deletes from the store chosen by isOwnCard, clears the sync cache
                            // for the word, and then removes the row. notifyDataSetChanged rebinds
                            // the remaining rows so their captured positions match the shorter
                            // list.
                            if (position < matches.size()) {
                                AnkiCardRouter.deleteCard(card.getId(), AnkiCardRouter.isOwnCard(card));
                                SyncClient.deleteAnkiCache(card.getWord());
                                matches.remove(position);
                                notifyDataSetChanged();
                                STextView.highlightTapped(context, card.getWord());
                            }
                        }
                    });

                }
                return convertView;

            }

            @Override
            public int getCount() {
                return matches.size();
            }
        };

        DialogHelper.showAdapterDialog(context, null, new DialogHelper.ItemSelectListener() {
            public void onItemSelected(Object item, Dialog dialog, int position) {
                dialog.dismiss();
                // position indexes matches directly, because the adapter shows matches in order.
                AnkiCard card = matches.get(position);
                if (card.getId() == null) {
                    AnkiCardHelper.showNewCardDialog(context, suggestBoxes, word, explain, sample, onAdded, false, onCancelled);
                } else {
                    if (!TextUtils.isEmpty(sample)) {
                        // The incoming sample replaces the card's sample in memory before editing.
                        // It is stored only if the editor's OK saves the card.
                        card.setSample(sample);
                    }
                    AnkiCardHelper.showEditCardDialog(context, card, suggestBoxes, new DialogHelper.ReportCallback() {

                        // After a save both callbacks run, onAdded first and then onCancelled, so
                        // onCancelled also acts as the close hook for every outcome.
                        public void onSent() {
                            if (onAdded != null) {
                                onAdded.run();
                            }
                            if (onCancelled != null) onCancelled.run();
                        }

                        public void onCancelled() {
                            if (onCancelled != null) onCancelled.run();
                        }
                    });
                }
            }


        }, new OnCancelListener() {
            // Dismissing the list itself runs only onCancelled, and no editor opens.
            public void onCancel(DialogInterface dialog) {
                if (onCancelled != null) onCancelled.run();
            }
        }, adapter, null);


    }

    /**
     * Opens the editor on a fresh card from createCard. As in showAddCardDialog, a save runs
     * onAdded and then onCanceled, and a cancel runs only onCanceled.
     */
    private static void showNewCardDialog(final Context context,
                                          String[] suggestBoxes,
                                          final String word, final String explain, final String sample, final Runnable onAdded, boolean manualTrigger, final Runnable onCanceled) {
        showEditCardDialog(context, createCard(word, explain, sample), suggestBoxes, new DialogHelper.ReportCallback() {

            public void onSent() {
                if (onAdded != null) {
                    onAdded.run();
                }
                if (onCanceled != null) onCanceled.run();
            }

            public void onCancelled() {
                if (onCanceled != null) onCanceled.run();
            }
        });
    }

    /**
     * Builds an unsaved card: type 0, view count 0, a 600000 ms (10 minute) lastStep, due
     * immediately, in the default box. faDec becomes the user note. The id stays null, and that is
     * how the editor and the pickers tell a new card.
     */
    public static AnkiCard createCard(String word, String faDec, String sample) {
        AnkiCard c = new AnkiCard();
        c.setWord(word);
        c.setType((short) 0);
        c.setCreateDate(System.currentTimeMillis());
        c.setLastStep(600000L);
        c.setDueDate(System.currentTimeMillis());
        c.setViewCount(0);
        c.setSample(sample);
        c.setUserNote(faDec);
        c.setBox(AnkiCardBox.DEFAULT_BOX.getTitle());
        return c;
    }

    /**
     * Samples are stored as "sentence||title||page". The result is the sentence plus a source in
     * parentheses. For example, "Hi||Book||12" gives "Hi" and "('Book', page 12)", and a page of
     * "-1" leaves the page out. A null sample or one with fewer than three parts throws inside the
     * try and returns two empty strings.
     */
    public static String[] splitSample(String sample) {
        try {
            String[] s = sample.split("\\|\\|");
            String bookTitle = s[1];
            String page = s[2];

            return page.trim().equalsIgnoreCase("-1") ? new String[]{s[0], "('" + bookTitle + "')"} :
                    new String[]{s[0], "('" + bookTitle + "', page " + page + ")"};
        } catch (Exception ex) {
            AppLogger.log("failed decodeSample leitner", ex);
            return new String[]{"", ""};
        }
    }


    /**
     * Opens the card editor for a new card (null id) or an existing one. OK checks the input, sets
     * the note from user text or null for dictionary mode, and then updates or adds through
     * AnkiCardRouter. Cancel re-adds an existing card if it has disappeared. Both restore the
     * saved group preference when their checks pass, and the cancel listener, OK and Cancel each
     * end with a callback.
     */
    static void showEditCardDialog(final Context context, final AnkiCard target, final String[] suggestBoxes, final DialogHelper.ReportCallback callback) {

        if (target == null) return;


        // The dialog is built inside a runnable posted to the handler from
        // DialogHelper.createHandler, and every view touch below happens in that runnable or in
        // listeners it sets.
        DialogHelper.createHandler(context).post(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // requestFeature has to run before the content view is set, and Android rejects it
                // afterwards, which is why it comes before show and setContentView.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    // If show fails, the method returns without any callback, so the caller is
                    // never told the editor did not open.
                    dialog.show();
                } catch (Throwable t) {
                    //just in case something happened meanwhile
                    return;
                }


                dialog.setContentView(R.layout.dialogpal_edit_anki);
                dialog.setCancelable(true);
                // A back press cancels the dialog and reports onCancelled. Touching outside is
                // disabled below, so accidental taps cannot discard edits.
                dialog.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) callback.onCancelled();
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                final EditText editName = (EditText) dialog.findViewById(R.id.editName);
                final TextView notifyChangesCard = (TextView) dialog.findViewById(R.id.textNotifyCardIsRemote);

                final View btnClear = dialog.findViewById(R.id.btnClear);


                // The saved group preference is kept so it can be put back later. For an existing
                // card, the preference is overwritten with "box;package", using this app's package
                // when the card has none, so restoreLastSelection below preselects the card's own
                // group.
                final String lastSelection = UserPrefs.getPref("PREFS_LAST_SELECTED_ANKI_GROUP_TITLE_AND_PACKAGE");
                if (target != null && target.getId() != null)
                    UserPrefs.setPref("PREFS_LAST_SELECTED_ANKI_GROUP_TITLE_AND_PACKAGE", target.getBox() + ";" +
                            (target.getPackageName() != null ? target.getPackageName() : getAppContext().getPackageName()));

                final AnkiGroupComplexView edtAnkiGroupView = ((AnkiGroupComplexView) dialog.findViewById(R.id.ankiGroupComplex));

                // Must come after the preference write above, so it picks up the card's group and
                // not the last one used.
                edtAnkiGroupView.restoreLastSelection();


                edtAnkiGroupView.setSuggestValues(suggestBoxes);
                edtAnkiGroupView.setListener(new AnkiGroupComplexView.GroupSelectionListener() {

                    @Override
                    public void onGroupSelected(AnkiCardBox box) {
                        // Own-store groups hide the notice. Any other group shows that the card
                        // will be saved in the app titled by bookworm.getAppTitle.
                        if (AnkiCardRouter.isOwnBox(box)) {

                            notifyChangesCard.setVisibility(View.GONE);
                        } else {
                            notifyChangesCard.setVisibility(View.VISIBLE);
                            notifyChangesCard.setText(context.getString(R.string.card_will_be_saved_in_) + " " + AppUtils.wrapInQuotes(context, AnkiCardRouter.bookworm.getAppTitle(context)) + " " + context.getString(R.string._saved));
                        }
                    }
                });

                ((TextView) dialog.findViewById(R.id.dialogpal_title)).setText(R.string.edit_anki_title);
                final EditText editMeaning = (EditText) dialog.findViewById(R.id.dialogpal_message);
                final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
                final RadioButton radioFromUser = (RadioButton) dialog.findViewById(R.id.radioFromUser);
                btnClear.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editMeaning.setText("");
                    }
                });

                // Dictionary mode locks the meaning field and fills it from DicServiceFacade. If
                // no dictionary is installed, a toast is shown and the user radio is checked,
                // which runs this listener again on the user branch. User mode unlocks the field
                // and shows the clear button.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.radioFromDic) {
                            btnClear.setVisibility(View.GONE);
                            if (!DicServiceFacade.getInstance().hasAnyDic(false)) {
                                Toast.makeText(radioFromUser.getContext(), R.string.no_installed_dic, Toast.LENGTH_SHORT).show();
                                radioFromUser.setChecked(true);
                            } else {
                                editMeaning.setEnabled(false);
                                editMeaning.setTextColor(context.getResources().getColor(R.color.text_color_disabled_edit));

                                String fadec = DicServiceFacade.getInstance().describe(editName.getText().toString());

                                if (fadec != null) {
                                    editMeaning.setText(fadec);
                                    AppUtils.moveCursorToStartDelayed(editMeaning);
                                } else {
                                    editMeaning.setText("");
                                }
                            }
                        } else {
                            // Only the exact no-meaning placeholder is cleared when switching to
                            // user mode, so real dictionary text stays as a starting point for
                            // editing.
                            if (editMeaning.getText().toString().equals(context.getString(R.string.no_meaning_found))) {
                                editMeaning.setText("");
                            }
                            btnClear.setVisibility(View.VISIBLE);
                            editMeaning.setEnabled(true);
                            editMeaning.setTextColor(context.getResources().getColor(R.color.text_color));
                        }
                    }
                });

                // Starts in dictionary mode only for a card with no note when a dictionary exists.
                // The listener fires while editName is still empty, and the meaning is filled
                // again further down once the word is set.
                if (target.getUserNote() == null && DicServiceFacade.getInstance().hasAnyDic(false)) {
                    ((RadioButton) dialog.findViewById(R.id.radioFromDic)).setChecked(true);
                } else {
                    radioFromUser.setChecked(true);
                }

                // Set before the TextWatcher is attached, so filling in the word does not trigger
                // a lookup.
                editName.setText(target.getWord());

                // An empty word gets focus and the keyboard. An existing word only gets its cursor
                // moved to the end.
                if (editName.getText().length() == 0) {
                    AppUtils.focusEditTextWithTouch(editName);
                } else {
                    AppUtils.moveCursorToEnd(editName);
                }

                // In dictionary mode each edit looks up the trimmed word again. An empty word
                // clears the meaning. A failed lookup shows the no-meaning text when the facade's
                // second dictionary reports installed, and the no-dictionary text otherwise.
                editName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!radioFromUser.isChecked()) {
                            String enWord = editName.getText().toString().trim();
                            if (enWord.length() == 0) {
                                editMeaning.setText("");
                            } else {
                                String fadec = DicServiceFacade.getInstance().describe(enWord);
                                if (!TextUtils.isEmpty(fadec)) {
                                    editMeaning.setText(fadec);
                                    AppUtils.moveCursorToStartDelayed(editMeaning);
                                } else if (DicServiceFacade.getInstance().getGoogleDic().installed) {
                                    editMeaning.setText(context.getString(R.string.no_meaning_found));
                                } else {
                                    editMeaning.setText(context.getString(R.string.no_fa_dic_installed));
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }
                });
                // An existing note always wins. Without one, the meaning is looked up with the
                // same fallbacks as the watcher, whichever radio is checked.
                if (target.getUserNote() != null) {
                    editMeaning.setText(target.getUserNote());
                } else {
                    if (editName.getText().length() == 0) {
                        editMeaning.setText("");
                    } else {
                        String fadec = DicServiceFacade.getInstance().describe(editName.getText().toString());
                        if (!TextUtils.isEmpty(fadec)) {
                            editMeaning.setText(fadec);
                            AppUtils.moveCursorToStartDelayed(editMeaning);
                        } else if (DicServiceFacade.getInstance().getGoogleDic().installed) {
                            editMeaning.setText(context.getString(R.string.no_meaning_found));
                        } else {
                            editMeaning.setText(context.getString(R.string.no_fa_dic_installed));
                        }
                    }
                }


                // After 30 ms the whole meaning is selected, so typing replaces it.
                if (editMeaning.getText().length() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editMeaning.setSelection(0, editMeaning.getText().length());
                        }
                    }, 30);

                }


                final Button btnOk = (Button) dialog.findViewById(android.R.id.button1);
                final Button btnCancel = (Button) dialog.findViewById(android.R.id.button2);

                // Clearing these flags and asking for a visible soft input state lets the keyboard
                // open for the dialog's text fields.
                dialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


                btnOk.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // An empty trimmed word is refused with a toast, and the dialog stays
                        // open.
                        if (editName.getText().toString().trim().length() == 0) {
                            Toast.makeText(context, R.string.empty_card_name, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            if (radioFromUser.isChecked()) {
                                final String newText = editMeaning.getText().toString().trim();
                                // In user mode the trimmed note must be between 1 and 2000
                                // characters. Either limit shows a toast and returns without
                                // saving.
                                if (newText.length() > 2000) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.long_text, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                if (newText.length() == 0) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.short_text, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                AppUtils.hideKeyboard(context, dialog.getWindow().getDecorView());
                                // The note is written to the card before the group check, so a
                                // rejected group switch leaves this change on the object without
                                // saving it.
                                target.setUserNote(newText);
                            } else {
                                // Dictionary mode stores a null note, and the meaning field's text
                                // is not kept.
                                target.setUserNote(null);
                            }

                            // An existing card cannot move between the own store and the other
                            // one. Its isOwnCard value must match isOwnBox of the chosen group.
                            if (target.getId() != null && AnkiCardRouter.isOwnCard(target) != AnkiCardRouter.isOwnBox(edtAnkiGroupView.getCurrentGroup())) {
                                Toast.makeText(context, R.string.cannot_switch_carrd_grioup_local_remote, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            target.setWord(editName.getText().toString().trim());
                            target.setBox(edtAnkiGroupView.getCurrentGroup().getTitle());
                            // For an existing card, the preference overwritten when the dialog
                            // opened is restored. For a new card it is not restored here.
                            if (target.getId() != null)
                                UserPrefs.setPref("PREFS_LAST_SELECTED_ANKI_GROUP_TITLE_AND_PACKAGE", lastSelection);

                            if (target.getId() != null) {
                                // For an existing card, addCard runs only when updateCard
                                // returns 0. The id is cleared first so addCard inserts the card
                                // as new.
                                if (AnkiCardRouter.updateCard(target, AnkiCardRouter.isOwnBox(edtAnkiGroupView.getCurrentGroup())) == 0) {
                                    target.setId(null);
                                    AnkiCardRouter.addCard(target, AnkiCardRouter.isOwnBox(edtAnkiGroupView.getCurrentGroup()));
                                }
                            } else {
                                AnkiCardRouter.addCard(target, AnkiCardRouter.isOwnBox(edtAnkiGroupView.getCurrentGroup()));
                                // For premium users, a new card also starts a background fetch of
                                // sub transcripts for its word. The result is not used here.
                                if (PremiumSkus.hasPremium()) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SyncClient.getSubTranscriptsByName(target.getWord(), false);
                                        }
                                    }).start();
                                }
                            }


                            // Dismissed before onSent runs, so the callback may open another
                            // dialog straight away.
                            dialog.dismiss();

                            if (callback != null) callback.onSent();

                        }
                    }
                });
                btnCancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // For an existing card the stored copy is read again. If it is gone, the
                        // card is added back with a null id in the default box of the same store,
                        // and a toast says so.
                        if (target.getId() != null) {
                            final AnkiCard refreshed = AnkiCardRouter.getCard(target.getId(), AnkiCardRouter.isOwnCard(target));
                            if (refreshed == null) { //box has been removed
                                target.setId(null);
                                target.setBox(AnkiCardBox.DEFAULT_BOX.getTitle());
                                AnkiCardRouter.addCard(target, AnkiCardRouter.isOwnCard(target));
                                Toast.makeText(context, R.string.moved_to_default_group_since_box_deleted, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Restored on every cancel, new card or existing one, which undoes the
                        // preference write made when the dialog opened.
                        UserPrefs.setPref("PREFS_LAST_SELECTED_ANKI_GROUP_TITLE_AND_PACKAGE", lastSelection);
                        AppUtils.hideKeyboard(context, dialog.getWindow().getDecorView());
                        dialog.dismiss();
                        // Cancel calls dismiss, not cancel, so the dialog's OnCancelListener does
                        // not fire and onCancelled is reported only once.
                        if (callback != null) callback.onCancelled();
                    }
                });

            }

        });
    }


    /**
     * Shows the words as tappable chips. Tapping a chip removes it from the layout and passes its
     * text to AppUtils.removeVocabEntry along with the caller's list. OK adds cards for the
     * remaining entries on a background thread, optionally skipping any word that already has a
     * card in the chosen group, and then shows a summary that can open AnkiFacadeActivity.
     */
    public static void showAddWordsDialog(final Context context,
                                          final List<WordEntry> words, String title, String[] suggestValues,
                                          final boolean ignoreDuplicates) {
        final Handler handler = DialogHelper.createHandler(context);

        handler.post(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    dialog.show();
                } catch (Throwable t) {
                    //just in case
                    return;
                }

                dialog.setContentView(R.layout.dialogpal_add_all_words_selectionable);
                // Not cancelable, so the dialog closes only through its buttons or after the adds
                // finish.
                dialog.setCancelable(false);

                final AnkiGroupComplexView edtAnkiGroupView = (AnkiGroupComplexView) dialog.findViewById(R.id.ankiGroupComplex);
                edtAnkiGroupView.setSuggestValues(suggestValues);
                edtAnkiGroupView.restoreLastSelection();

                final FlexboxLayout flow = (FlexboxLayout) dialog.findViewById(R.id.flexWords);

                for (final WordEntry s : words) {
                    TextView label = (TextView) LayoutInflater.from(context).inflate(R.layout.inflate_anki_add_flow_item_word, flow, false);
                    label.setText(s.getWord());
                    label.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flow.removeView(v);
                            CharSequence val = ((TextView) v).getText();
                            // The list given by the caller is passed here and may be changed, so
                            // it must be modifiable and is the same list the OK thread walks.
                            AppUtils.removeVocabEntry(words, val);
                        }
                    });

                    flow.addView(label);
                    // The font shrinks with the total word count: 9 above 20 words, 10 for 16 to
                    // 20, and the layout default otherwise. It is decided once while the chips are
                    // built.
                    if (words.size() > 20) {
                        label.setTextSize(9);
                    } else if (words.size() > 15) {
                        label.setTextSize(10);
                    }
                }
                final View btnOk = dialog.findViewById(android.R.id.button1);
                final View btnCancel = dialog.findViewById(android.R.id.button2);
                dialog.findViewById(R.id.txtupliactesAreIgnoredInGroup).setVisibility(ignoreDuplicates ? View.VISIBLE : View.GONE);
                btnOk.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        // The adds run off the main thread. The dialog is dismissed and the
                        // summary shown through the handler afterwards.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AnkiCardBox group = edtAnkiGroupView.getCurrentGroup();
                                int duplicateCoun = 0;
                                for (WordEntry e : words) {
                                    boolean skip = false;
                                    if (ignoreDuplicates) {
                                        // Duplicates are looked up in the own store
                                        // (selectStore(true)) whatever group was chosen, and the
                                        // box titles are compared case-insensitively.
                                        List<AnkiCard> dups = AnkiCardRouter.selectStore(true).findCardsByWord(e.getWord());
                                        skip = false;
                                        if (dups != null) {
                                            for (AnkiCard c : dups) {
                                                if (group.getTitle().equalsIgnoreCase(c.getBox())) {
                                                    skip = true;
                                                    break;
                                                }
                                            }

                                        }
                                        if (skip) {
                                            duplicateCoun++;
                                            continue;
                                        }
                                    }

                                    // Each word becomes a new card whose note is the entry's
                                    // meaning, with no sample. It is then moved into the chosen
                                    // group and given that group's package.
                                    AnkiCard card = createCard(e.getWord(), e.getMeaning(), null);
                                    card.setBox(group.getTitle());
                                    card.setPackageName(group.getPackageName());

                                    AnkiCardRouter.addCard(card, AnkiCardRouter.isOwnBox(group));
                                }
                                final int finalDuplicateCoun = duplicateCoun;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        // With duplicates ignored, the added count is total minus
                                        // skipped. For example, 10 words with 3 duplicates report
                                        // 7 added and 3 ignored. Otherwise the full list size is
                                        // reported.
                                        String message = ignoreDuplicates && finalDuplicateCoun > 0 ? (words.size() - finalDuplicateCoun) +
                                                " " + context.getString(R.string._words_added_to_leitner) + "\n" + finalDuplicateCoun + " " + context.getString(R.string._dupliacte_card_ignored)
                                                : words.size() + " " + context.getString(R.string._words_added_to_leitner);
                                        DialogHelper.showConfirmDialog(context,
                                                null,
                                                message,
                                                context.getString(R.string.close),
                                                context.getString(R.string.goto_leitner),
                                                null,
                                                new OnCancelListener() {

                                                    public void onCancel(
                                                            DialogInterface dialog) {
                                                        // The listener given to showConfirmDialog opens the
                                                        // flashcard screen.
                                                        context.startActivity(new Intent(context, AnkiFacadeActivity.class));
                                                    }
                                                });
                                    }
                                });
                            }
                        }).start();
                    }
                });

                btnCancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

        });
    }


    /**
     * Adds every runtime word to the chosen group, with no per-word selection and no duplicate
     * check. A progress dialog stays up while the worker thread runs, and a summary follows.
     */
    public static void showAddRuntimeWordsDialog(final Context context,
                                                 final List<RuntimeWord> words, final String bookTitle, String[] suggestValues) {
        final Handler handler = DialogHelper.createHandler(context);

        handler.post(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    dialog.show();
                } catch (Throwable t) {
                    //just in case something else invoked dialog
                    return;
                }

                dialog.setContentView(R.layout.dialogpal_add_all_words);
                dialog.setCancelable(false);

                final AnkiGroupComplexView edtAnkiGroupView = (AnkiGroupComplexView) dialog.findViewById(R.id.ankiGroupComplex);
                edtAnkiGroupView.setSuggestValues(suggestValues);
                edtAnkiGroupView.restoreLastSelection();

                final View btnOk = dialog.findViewById(android.R.id.button1);
                final View btnCancel = dialog.findViewById(android.R.id.button2);
                btnOk.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        DialogHelper.showProgressDialog(context, null, context.getString(R.string.please_wait), false, false, null, null);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                long start = System.currentTimeMillis();
                                AnkiCardBox group = edtAnkiGroupView.getCurrentGroup();
                                for (RuntimeWord e : words) {
                                    String sample = null;
                                    if (e.getSamples() != null && e.getSamples().size() > 0) {
                                        // The first sample must be a SubTranscript. Its cleaned
                                        // text is stored in the "sentence||title||-1" form, which
                                        // splitSample shows without a page.
                                        sample = ((SubTranscript) e.getSamples().get(0)).getEnCleanedUp() +
                                                "||" + bookTitle + "||" + "-1";
                                    }
                                    // The meaning comes from
                                    // getWordOrStorySubRelated().getFaDecrypted() and becomes the
                                    // user note.
                                    AnkiCard card = createCard(e.getWord(),
                                            e.getWordOrStorySubRelated().getFaDecrypted(), sample);
                                    card.setBox(group.getTitle());
                                    card.setPackageName(group.getPackageName());

                                    AnkiCardRouter.addCard(card, AnkiCardRouter.isOwnBox(group));
                                }
                                // Logs the elapsed time in whole seconds, since the milliseconds
                                // are divided by 1000 as integers.
                                AppLogger.logInfo("took " + AppUtils.millisSince(start) / 1000);
                                // Closes the progress dialog before the handler removes the add
                                // dialog and shows the summary.
                                DialogHelper.dismissCurrentDialogDelayed(context);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();

                                        DialogHelper.showConfirmDialog(context,
                                                null,
                                                words.size() + " " + context.getString(R.string._words_added_to_leitner),
                                                context.getString(R.string.ok),
                                                context.getString(R.string.goto_leitner),
                                                null,
                                                new OnCancelListener() {

                                                    public void onCancel(
                                                            DialogInterface dialog) {
                                                        context.startActivity(new Intent(context, AnkiFacadeActivity.class));
                                                    }
                                                });
                                    }
                                });
                            }
                        }).start();

                    }
                });

                btnCancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

        });
    }

    /**
     * Returns the index of the first card with the same id and the same package, or -1 if there is
     * none or an argument is null. Each listed card needs a non-null id, because equals is called
     * on it.
     */
    public static int indexOfCard(AnkiCard card, List<AnkiCard> cards) {
        if (card == null || cards == null) return -1;

        int pos = -1;
        for (AnkiCard c : cards) {
            pos++;
            if (c.getId().equals(card.getId()) && isSameCardPackage(card, c)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * A null package counts as this app's package, so a card with no package matches one that
     * carries this app's package name. Either argument being null gives false.
     */
    public static boolean isSameCardPackage(AnkiCard c1, AnkiCard c2) {
        if (c1 != null && c2 != null) {
            String p1 = c1.getPackageName() == null ? App.me.getPackageName() : c1.getPackageName();
            String p2 = c2.getPackageName() == null ? App.me.getPackageName() : c2.getPackageName();
            return p1.equals(p2);
        }
        return false;
    }

    /**
     * Fills a count tile with a compact count, a description and a background colour. When large
     * is null, text sizes and the parent's size stay as they are. Otherwise large or mini
     * dimensions are applied to both texts and to the parent's width and height, which requires
     * the view to have a parent.
     */
    public static void bindCountCell(View view, long count, String description, Boolean large, int color) {
        TextView textTitle = (TextView) view.findViewById(R.id.textBigTitle);
        TextView textDescription = (TextView) view.findViewById(R.id.textBigTitleDesc);
        ((CardView) view.findViewById(R.id.cardShort)).setCardBackgroundColor(color);
        textTitle.setText(AppUtils.formatCompactCount(Long.valueOf(count)));
        textDescription.setText(description);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (large != null) {
            if (large) {
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimensionPixelSize(R.dimen.fa_xxxlarge));
                textDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimensionPixelSize(R.dimen.fa_small2));
                parent.getLayoutParams().width = view.getContext().getResources().getDimensionPixelSize(R.dimen.anki_cell_width);
                parent.getLayoutParams().height = view.getContext().getResources().getDimensionPixelSize(R.dimen.anki_cell_width);
            } else {
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimensionPixelSize(R.dimen.fa_normal));
                textDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimensionPixelSize(R.dimen.fa_smallest));
                parent.getLayoutParams().width = view.getContext().getResources().getDimensionPixelSize(R.dimen.anki_cell_width_mini);
                parent.getLayoutParams().height = view.getContext().getResources().getDimensionPixelSize(R.dimen.anki_cell_width_mini);
            }
            parent.requestLayout();
        }
    }

    // a count of -1 leaves the matching label unchanged
    public static void bindCardCounts(View view, long newCount, long learnedCount, long reviewCount, boolean showProgress, Integer percent, boolean showArrow) {
        // Each label is refreshed only when its count is not -1, so callers can update some counts
        // and leave the others.
        if (newCount != -1L) {
            ((TextView) view.findViewById(R.id.textNewCardsCount)).setText(AppUtils.formatCompactCount(Long.valueOf(newCount)));
        }
        if (learnedCount != -1L) {
            ((TextView) view.findViewById(R.id.textLeanredCardsCount)).setText(AppUtils.formatCompactCount(Long.valueOf(learnedCount)));
        }
        if (reviewCount != -1L) {
            ((TextView) view.findViewById(R.id.textReviewCardsCount)).setText(AppUtils.formatCompactCount(Long.valueOf(reviewCount)));
        }
        // Hidden views use INVISIBLE, so they keep their space and the layout doesn't shift.
        if (!showProgress) {
            view.findViewById(R.id.textProgressPercent).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.seekArcCardsProgress).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.textProgressPercent).setVisibility(View.VISIBLE);
            view.findViewById(R.id.seekArcCardsProgress).setVisibility(View.VISIBLE);
            // A null or -1 percent shows the progress views but leaves their old text and arc
            // position.
            if (percent != null && percent.intValue() != -1) {
                ((TextView) view.findViewById(R.id.textProgressPercent)).setText(percent + "%");
                AppUtils.animateProgress(view.findViewById(R.id.seekArcCardsProgress), percent.intValue(), 400L);
            }
        }
        view.findViewById(R.id.btnStartAnkiStudyArrow).setVisibility(showArrow ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Grid adapter with a text filter and one highlighted row. allCards keeps the full list from
     * construction, and filtering replaces cards with a new list. getCount, getItem and getView
     * read only the cards field.
     */
    static class CardSearchAdapter extends ArrayAdapter<AnkiCard> implements Filterable {

        /**
         * Position in the currently shown list to highlight, or -1 for none. It is not reset when
         * the filter changes, so it may then point at another card.
         */
        public int selectedPosition = -1;

        /**
         * A separate copy, so later filter results assigned to cards never shrink the source that
         * each new search scans.
         */
        private final ArrayList<AnkiCard> allCards;

        private Context context;
        private List<AnkiCard> cards;
        private boolean showBoxLabel;


        public CardSearchAdapter(Context context, List<AnkiCard> cards, boolean showBoxLabel) {
            super(context, -1, cards);
            this.context = context;
            this.cards = cards;
            this.showBoxLabel = showBoxLabel;
            allCards = new ArrayList<>();
            allCards.addAll(cards);
        }

        /**
         * Returns the context passed in, which getView uses to inflate rows and read colours.
         */
        @Override
        public Context getContext() {
            return context;
        }

        public int getCount() {
            return cards.size();
        }

        public AnkiCard getItem(int position) {
            return cards.get(position);
        }

        /**
         * The id is simply the position, so ids change whenever the filter changes.
         */
        public long getItemId(int position) {
            return position;
        }

        public Filter getFilter() {
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filter publishes on the UI thread. Replacing the list and notifying rebinds
                    // the grid to the matches.
                    cards = (List<AnkiCard>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();
                    final ArrayList<AnkiCard> results = new ArrayList<>();

                    // Matching is a case-insensitive substring search on the trimmed text, over
                    // the word and, when present, the user note. An empty constraint keeps every
                    // card. For example, "run" matches "Running". Each card's word must be
                    // non-null.
                    constraint = constraint.toString().toLowerCase().trim();
                    for (int i = 0; i < allCards.size(); i++) {
                        final AnkiCard c = allCards.get(i);
                        if (constraint.length() == 0
                                || c.getWord().toLowerCase().contains(constraint)
                                || (c.getUserNote() != null && c.getUserNote().toLowerCase().contains(constraint))) {
                            results.add(c);
                        }
                    }
                    oReturn.count = results.size();
                    oReturn.values = results;
                    return oReturn;
                }
            };
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dialogpal_row_search_anki_card, parent, false);
            }

            // Rows are numbered from 1 within the currently filtered list, not the full list.
            final AnkiCard card = getItem(position);

            ((TextView) convertView.findViewById(R.id.textWord)).setText((position + 1) + ". " + card.getWord());

            ImageView img = ((ImageView) convertView.findViewById(R.id.imgPackgeIcon));
            int icon = AnkiCardRouter.getAppIcon(card.getPackageName());
            if (icon == 0) {
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
                img.setImageResource(icon);
            }

            convertView.findViewById(R.id.textSummaryReviewedCount).setVisibility(View.VISIBLE);
            // An English review-count phrase: "never" for a null or zero count, "1 time" for one,
            // and "N times" otherwise.
            String str = card.getViewCount() == null || card.getViewCount() == 0 ? "never" : ((card.getViewCount() == 1 ? "1 time" : card.getViewCount() + " times"));

            TextView label = (TextView) convertView.findViewById(R.id.textSummaryReviewedCount);
            // When showBoxLabel is true, the label shows the card type text from getCardTypeLabel
            // instead of the review count.
            if (!showBoxLabel) {
                label.setText("Reviewed: " + str);
            } else {
                label.setText(AnkiCardHelper.getCardTypeLabel(context, card));
            }

            // Delete is hidden in this adapter, and its click handler does nothing.
            convertView.findViewById(R.id.btnDeleteAnkiCard).setVisibility(View.GONE);


            convertView.findViewById(R.id.btnDeleteAnkiCard).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Both branches set a background, so a recycled row does not keep an old highlight.
            if (position == selectedPosition) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.selector_lighter));
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            return convertView;

        }
    }

    /**
     * Creates a group, or renames currentBox when one is given. Suggestion rows copy
     * suggestBoxes[0] or [1] into the title field. Success calls addCallback.reject with the new
     * title, and Cancel calls addCallback.reset.
     */
    public static void showAddBoxDialog(final Context context, final String[] suggestBoxes,
                                        final AnkiCardBox currentBox, final Placeholder addCallback) {

        DialogHelper.createHandler(context).post(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    dialog.show();
                } catch (Throwable t) {
                    //Just in case..
                    return;
                }

                dialog.setContentView(R.layout.dialogpal_add_anki_box);
                dialog.setCancelable(true);

                final EditText editTitle = (EditText) dialog.findViewById(R.id.dialogpal_message);

                final TextView textSeriesTitleFa = (TextView) dialog.findViewById(R.id.textSeriesTitleFa);
                final TextView textSeriesTitleEn = (TextView) dialog.findViewById(R.id.textSeriesTitleEn);
                final View linSeriesTitleFa = dialog.findViewById(R.id.linSeriesTitleFa);
                final View linSeriesTitleEn = dialog.findViewById(R.id.linSeriesTitleEn);

                // A null array hides both suggestion rows. An empty entry hides its own row. A
                // missing index leaves that row at its layout visibility.
                if (suggestBoxes == null) {
                    linSeriesTitleEn.setVisibility(View.GONE);
                    linSeriesTitleFa.setVisibility(View.GONE);
                } else {
                    if (suggestBoxes.length > 0) {
                        if (TextUtils.isEmpty(suggestBoxes[0])) {
                            linSeriesTitleEn.setVisibility(View.GONE);
                        } else {
                            linSeriesTitleEn.setVisibility(View.VISIBLE);
                            textSeriesTitleEn.setText(suggestBoxes[0]);
                            linSeriesTitleEn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editTitle.setText(textSeriesTitleEn.getText());
                                    AppUtils.moveCursorToEnd(editTitle);
                                }
                            });
                        }
                    }
                    if (suggestBoxes.length > 1) {
                        if (TextUtils.isEmpty(suggestBoxes[1])) {
                            linSeriesTitleFa.setVisibility(View.GONE);
                        } else {
                            linSeriesTitleFa.setVisibility(View.VISIBLE);
                            textSeriesTitleFa.setText(suggestBoxes[1]);
                            linSeriesTitleFa.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editTitle.setText(textSeriesTitleFa.getText());
                                    AppUtils.moveCursorToEnd(editTitle);
                                }
                            });
                        }
                    }
                }

                final Button btnOk = (Button) dialog.findViewById(android.R.id.button1);
                final Button btnCancel = (Button) dialog.findViewById(android.R.id.button2);

                // Rename mode prefills the current title and moves the cursor to its end after 200
                // ms. The OK button then reads as plain OK instead of create.
                if (currentBox != null) {
                    editTitle.setText(currentBox.getTitle());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editTitle.setSelection(editTitle.getText().length());
                        }
                    }, 200);

                    btnOk.setText(R.string.ok);
                } else {
                    btnOk.setText(R.string.create_group);
                }

                AppUtils.focusEditTextWithTouch(editTitle);

                dialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


                btnOk.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        final String newText = editTitle.getText().toString().trim();

                        // The trimmed title must be 1 to 80 characters. A violation shows a toast
                        // and keeps the dialog open.
                        if (newText.length() > 80) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.long_text, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        if (newText.length() == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.short_text, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        AppUtils.hideKeyboard(context, dialog.getWindow().getDecorView());
                        // Renaming to the identical title closes the dialog without any callback
                        // or database call.
                        if (currentBox != null && newText.equals(currentBox.getTitle())) {
                            dialog.dismiss();
                            return;
                        }

                        boolean created = false;
                        if (currentBox == null) {
                            // New groups are always created through AnkiCardCatalog. A false
                            // result falls through to the invalid-name toast below.
                            created = new AnkiCardCatalog().createBox(newText);
                        } else {
                            boolean isOwn = AnkiCardRouter.isOwnBox(currentBox);
                            // For an own box, when containsBox reports the new title for the own
                            // store, a merge confirmation is shown instead. Its dismiss listener
                            // does the work, and this click returns.
                            if (isOwn && AnkiCardRouter.containsBox(newText, true)) {
                                DialogHelper.showConfirmDialog(context,
                                        null,
                                        context.getString(R.string.ask_merge_anki_groups),
                                        context.getString(R.string.merge),
                                        context.getString(R.string.cancel),
                                        new DialogInterface.OnDismissListener() {

                                            public void onDismiss(DialogInterface di) {
                                                // mergeBox is called on the own store with the old
                                                // and new titles. Success closes the rename dialog
                                                // and reports the target title, and failure shows a
                                                // generic error toast.
                                                if (AnkiCardRouter.mergeBox(currentBox.getTitle(), newText, true)) {
                                                    dialog.dismiss();
                                                    if (addCallback != null) {
                                                        addCallback.reject(newText);
                                                    }
                                                } else {
                                                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        },
                                        null);

                                return;
                            }
                            // The rename outcome comes from renameBox. False shows the
                            // invalid-name toast.
                            created = AnkiCardRouter.renameBox(currentBox.getTitle(), newText, isOwn);
                        }

                        if (!created) {
                            Toast.makeText(context, R.string.invalid_group_name, Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                            if (addCallback != null) {
                                addCallback.reject(newText);
                            }
                        }
                    }

                });
                // Hides the keyboard before cancelling, then calls reset on the callback. No
                // OnCancelListener is set on this dialog.
                btnCancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        AppUtils.hideKeyboard(context, dialog.getWindow().getDecorView());
                        dialog.cancel();
                        if (addCallback != null) {
                            addCallback.reset();
                        }
                    }
                });

            }
        });
    }

    /**
     * Shows cards in a grid with a live text filter. A tap passes the item, the dialog and the
     * grid's first visible position, not the tapped index, to listener. The selection argument
     * scrolls the grid when it opens. showBoxLabel also turns on highlighting of the tapped row.
     */
    public static void showSelectCardDialog(final Context context, final String title,
                                            final List<AnkiCard> cards,
                                            final boolean showBoxLabel,
                                            final boolean focusFilter,
                                            final int selection,
                                            final DialogHelper.ItemSelectListener listener,
                                            final DialogInterface.OnCancelListener cancelListener) {
        DialogHelper.createHandler(context).post(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    dialog.show();
                } catch (Exception e) {
                    //just in case
                    return;
                }


                dialog.setContentView(R.layout.dialogpal_select_with_filter_anki_cards);
                dialog.setCancelable(true);
                if (cancelListener != null) {
                    dialog.setOnCancelListener(cancelListener);
                }
                TextView textTitle = ((TextView) dialog.findViewById(R.id.dialogpal_title));
                if (TextUtils.isEmpty(title)) {
                    dialog.findViewById(R.id.dialogpal_title_section).setVisibility(View.GONE);
                } else {
                    textTitle.setText(title);
                    dialog.findViewById(R.id.dialogpal_title_section).setVisibility(View.VISIBLE);
                }
                final GridView grid = (GridView) dialog.findViewById(R.id.dialogpal_grid);
                final CardSearchAdapter adapter = new CardSearchAdapter(context, cards, showBoxLabel);
                grid.setAdapter(adapter);

                final View btnClearFilter = dialog.findViewById(R.id.btnClearFilter);
                final EditText editFilter = ((EditText) dialog.findViewById(R.id.editFilter));


                btnClearFilter.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editFilter.getText().length() > 0)
                            editFilter.setText("");
                    }
                });
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The listener gets the dialog and decides by itself whether to close it.
                        // This method never dismisses on a tap.
                        listener.onItemSelected(parent.getItemAtPosition(position), dialog, grid.getFirstVisiblePosition());
                        // Without showBoxLabel a tap only notifies. With it, the tapped row is
                        // marked, and after 200 ms the views are redrawn to show the highlight.
                        if (!showBoxLabel) {
                            return;
                        }

                        adapter.selectedPosition = position;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                grid.invalidateViews();
                            }
                        }, 200);

                    }
                });

                editFilter.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit reruns the adapter's filter. Results arrive asynchronously
                        // through publishResults.
                        String filter = editFilter.getText().toString();
                        ((CardSearchAdapter) grid.getAdapter()).getFilter().filter(filter);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                });
                // The keyboard starts hidden. Only focusFilter brings it up, through
                // focusEditTextWithTouch.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                // Selection is set now and again in a posted runnable, so it still applies once
                // the grid has laid out its rows.
                grid.setSelection(selection);
                if (focusFilter) {
                    AppUtils.focusEditTextWithTouch(editFilter);
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            editFilter.setSelection(editFilter.getText().length());
                            grid.setSelection(selection);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });

            }
        });
    }

    /**
     * Settings dialog that writes straight to UserPrefs on every change: P19 and P20 hold two
     * checkbox states as "true"/"false", PREFS_AUTO_PRONOUNCE2 holds "0", "1" or "2", and P21
     * holds a seconds value from 3, 5, 8, 10 or 15. onDone is never called here.
     */
    public static void showAnkiSettingsDialog(final Context context, final Runnable onDone) {

        DialogHelper.createHandler(context).post(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    dialog.show();
                } catch (Throwable e1) {
                    //just in case something else shown
                    return;
                }
                dialog.setContentView(R.layout.dialogpal_anki_settings);
                dialog.setCancelable(true);

                // The review animation row appears only on API level 11 (Honeycomb) and above.
                dialog.findViewById(R.id.linReviewAnimate).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? View.VISIBLE : View.GONE);

                final CheckBox checkAnimateAnkiReview = (CheckBox) dialog.findViewById(R.id.checkAnimateAnkiReview);
                final CheckBox checkShowBottomAnkiNavBar = (CheckBox) dialog.findViewById(R.id.checkShowBottomAnkiNavBar);
                // The listener is attached before setChecked, so restoring the saved state writes
                // it back whenever the box actually changes.
                checkAnimateAnkiReview.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        UserPrefs.setPref("P19", String.valueOf(isChecked));
                    }
                });
                checkAnimateAnkiReview.setChecked(UserPrefs.getBoolPrefRaw("P19"));

                checkShowBottomAnkiNavBar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        UserPrefs.setPref("P20", String.valueOf(isChecked));
                    }
                });
                checkShowBottomAnkiNavBar.setChecked(UserPrefs.getBoolPrefRaw("P20"));

                final Spinner spinnerAccents = (Spinner) dialog.findViewById(R.id.spinnerAccents);

                spinnerAccents.setAdapter(new ItemArrayAdapter(context, new SpinnerItem[]{new SpinnerItem("0", context.getString(R.string.disabled)), new SpinnerItem("1", context.getString(R.string.us_en)), new SpinnerItem("2", context.getString(R.string.uk_en))}));
                spinnerAccents.setOnItemSelectedListener(new OnItemSelectedListener() {

                    @SuppressWarnings("unchecked")
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        String value = (String) ((SpinnerItem) parent.getItemAtPosition(position)).value;
                        UserPrefs.setPref("PREFS_AUTO_PRONOUNCE2", value);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Values other than "1" or "2" select the first entry. getPref must not return
                // null here, because equals is called on its result.
                if (UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("2")) {
                    spinnerAccents.setSelection(2);
                } else if (UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("1")) {
                    spinnerAccents.setSelection(1);
                } else {
                    spinnerAccents.setSelection(0);
                }


                final Spinner spinnerCardSwitchTimes = (Spinner) dialog.findViewById(R.id.spinnerCardSwitchTimes);

                spinnerCardSwitchTimes.setAdapter(new ItemArrayAdapter(context, new SpinnerItem[]{new SpinnerItem(Integer.valueOf(3), "3 " + context.getString(R.string.second)),
                        new SpinnerItem(Integer.valueOf(5), "5 " + context.getString(R.string.second)),
                        new SpinnerItem(Integer.valueOf(8), "8 " + context.getString(R.string.second)),
                        new SpinnerItem(Integer.valueOf(10), "10 " + context.getString(R.string.second)),
                        new SpinnerItem(Integer.valueOf(15), "15 " + context.getString(R.string.second))}));
                spinnerCardSwitchTimes.setOnItemSelectedListener(new OnItemSelectedListener() {

                    @SuppressWarnings("unchecked")
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        UserPrefs.setPref("P21", String.valueOf(((SpinnerItem) parent.getItemAtPosition(position)).value));
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Finds the entry whose Integer value equals the stored P21. When none matches,
                // the spinner stays on its first entry.
                ArrayAdapter cardAdapter = (ItemArrayAdapter) spinnerCardSwitchTimes.getAdapter();
                for (int i = 0; i < cardAdapter.getCount(); i++) {
                    if (UserPrefs.getIntPref("P21") == ((Integer) ((SpinnerItem) cardAdapter.getItem(i)).value).intValue()) {
                        spinnerCardSwitchTimes.setSelection(i);
                        break;
                    }
                }

            }
        });
    }


    /**
     * The list is sent as a Serializable extra, so every AnkiCard in it must be serializable for
     * the intent to carry it.
     */
    public static Intent createStudyIntent(Activity context, ArrayList<AnkiCard> cards) {
        Intent intent = new Intent(context, AnkiStudySelectedCardsActivity.class);
        intent.putExtra("initialCards", cards);
        return intent;
    }

    /**
     * Type codes 0 to 3 map to the new, restudy, review and finished labels. Any other code gives
     * an empty string.
     */
    private static String getCardTypeLabel(Context context, AnkiCard card) {
        switch (card.getType()) {
            case 0:
                return context.getString(R.string.anki_new_card);
            case 1:
                return context.getString(R.string.anki_restudy_card);
            case 2:
                return context.getString(R.string.anki_review_card);
            case 3:
                return context.getString(R.string.anki_finished_card);
            default:
                return "";
        }
    }

    /**
     * Shifts the due dates of all cards forward (delay) or backward (advance) by a chosen number
     * of days. The shift runs on a worker thread while the dialog is locked and a progress view
     * shows. Afterwards a status view flashes and callback.onSent runs, and the dialog stays open
     * for more shifts.
     */
    public static void showDelayOrAdvanceDialog(final Context context, final DialogHelper.ReportCallback callback) {
        if (context == null) {
            return;
        }
        DialogHelper.createHandler(context).post(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    dialog.show();
                    // Setting the content view sits inside the try here, so a failure there also
                    // ends the method quietly.
                    dialog.setContentView(R.layout.dialogpal_delay_or_advance_cards);
                } catch (Throwable e) {
                    //just in case
                    e.printStackTrace();
                    return;
                }


                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                final Spinner spnPeriodsDelay = (Spinner) dialog.findViewById(R.id.spinnerTimesDelay);
                final Spinner spnPeriodsAdvance = (Spinner) dialog.findViewById(R.id.spinnerTimesAdvance);

                // One adapter serves both spinners. The labels array and anki_delay_periods_values
                // are indexed by the same position, so they must have the same length and order.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.anki_delay_periods_labels));
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

                spnPeriodsDelay.setAdapter(adapter);
                spnPeriodsAdvance.setAdapter(adapter);
                try {
                    // Both spinners start on index 1, so the arrays need at least two entries.
                    // Otherwise the exception is printed and the defaults stay.
                    spnPeriodsAdvance.setSelection(1);
                    spnPeriodsDelay.setSelection(1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                final TextView textNotifyChanges = (TextView) dialog.findViewById(R.id.textNotifyChanges);
                // When bookworm is ready, the note warns that these shifts do not affect that
                // app's cards.
                if (AnkiCardRouter.bookworm.isReady()) {

                    String message = context.getString(R.string.these_changes_has_no_effect_on_) + " " +
                            context.getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(context) + context.getString(R.string.quote_mark_fa_end) + " " + context.getString(R.string._havent_effect);


                    textNotifyChanges.setText(message);
                } else {
                    textNotifyChanges.setText(R.string.choose_interval_to_delay_or_advance_cards3);
                }

                final View progressView = dialog.findViewById(R.id.progress_center);
                final Button btnDelay = (Button) dialog.findViewById(R.id.btnDelay);
                final Button btnAdvance = (Button) dialog.findViewById(R.id.btnAdvance);

                btnAdvance.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog cannot be cancelled and both buttons are disabled until the
                        // worker posts back, so two shifts cannot overlap.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        btnDelay.setEnabled(false);
                        btnAdvance.setEnabled(false);
                        progressView.setVisibility(View.VISIBLE);

                        final String[] vals = context.getResources().getStringArray(R.array.anki_delay_periods_values);

                        // The selected value is taken as days and negated. For example, "3"
                        // becomes -3 * 86400000 = -259200000 ms. The long literal makes the last
                        // multiplication long.
                        final long shiftMillis = Integer.parseInt(vals[spnPeriodsAdvance.getSelectedItemPosition()]) * -1 * 86400000L;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {


                                AnkiCardRouter.shiftDueDates(shiftMillis);


                                // UI changes go back through the main looper, because this code
                                // runs on the worker thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTemporarily(dialog.findViewById(R.id.textStatus));
                                        dialog.setCancelable(true);
                                        dialog.setCanceledOnTouchOutside(true);
                                        btnDelay.setEnabled(true);
                                        btnAdvance.setEnabled(true);
                                        progressView.setVisibility(View.GONE);
                                        if (callback != null) {
                                            callback.onSent();
                                        }
                                    }
                                });
                            }
                        }).start();

                    }
                });

                btnDelay.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        btnDelay.setEnabled(false);
                        btnAdvance.setEnabled(false);
                        progressView.setVisibility(View.VISIBLE);

                        final String[] vals = context.getResources().getStringArray(R.array.anki_delay_periods_values);
                        // Same conversion as advance, but positive, so the due dates move later.
                        final long shiftMillis = Integer.parseInt(vals[spnPeriodsDelay.getSelectedItemPosition()]) * 1 * 86400000L;


                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                AnkiCardRouter.shiftDueDates(shiftMillis);


                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTemporarily(dialog.findViewById(R.id.textStatus));
                                        dialog.setCancelable(true);
                                        dialog.setCanceledOnTouchOutside(true);
                                        btnDelay.setEnabled(true);
                                        btnAdvance.setEnabled(true);
                                        progressView.setVisibility(View.GONE);
                                        if (callback != null) {
                                            callback.onSent();
                                        }
                                    }
                                });
                            }
                        }).start();

                    }
                });


            }
        });

    }

    /**
     * Shows a view for 400 ms and then hides it with GONE. A null view is ignored.
     */
    private static void showTemporarily(final View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }, 400);
        }
    }

    /**
     * Sets a weekly repeating alarm for each schedule item, but only when the database schema is
     * current. Each item's earlier alarm is cancelled first, and its next firing is put on the
     * item's weekday and minute-of-day. Any throwable is printed and recorded with Crashlytics,
     * and the remaining items are then skipped.
     */
    public static void scheduleAnkiNotifications(Context context) {
        if (!CatalogDatabaseHelper.isSchemaCurrent(context)) {
            AppLogger.logInfo("no db for anki notif");
            return;
        }
        try {
            List<AnkiScheduleItem> items = AnkiScheduleStore.listItems();

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar cal = Calendar.getInstance();
            for (AnkiScheduleItem item : items) {

                Intent alarmIntent = new Intent(context.getApplicationContext(), GeneralReceiver.class);
                alarmIntent.setAction("org.zaldeno.evillage.ANKI_NOTIF");
                alarmIntent.setPackage(context.getPackageName());
                alarmIntent.putExtra("itemId", item.getId());

                // PendingIntent matching ignores extras, so the request code built from the item
                // id is what keeps items apart. Ids that differ by Integer.MAX_VALUE map to the
                // same code. cancelScheduledAlarm must build exactly the same intent and code.
                PendingIntent pi = PendingIntent.getBroadcast(context,
                        (int) (item.getId() % Integer.MAX_VALUE), alarmIntent, 0);
                manager.cancel(pi);

                // The calendar is reused, so it is reset to now for each item before the fields
                // are set.
                cal.setTimeInMillis(System.currentTimeMillis());
                // Minutes from midnight are split into an hour and a minute. For example, 510
                // becomes 08:30. Milliseconds are not cleared, so the alarm keeps the current
                // sub-second offset.
                cal.set(Calendar.HOUR_OF_DAY, item.getMinFromMidnight() / 60);
                cal.set(Calendar.MINUTE, item.getMinFromMidnight() % 60);
                cal.set(Calendar.SECOND, 0);
                // getEnDayIndex must use Calendar's day numbering (SUNDAY = 1 to SATURDAY = 7).
                // Setting it moves the date within the current week, and a time already past is
                // pushed 7 days ahead.
                cal.set(Calendar.DAY_OF_WEEK, item.getEnDayIndex());
                if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                    cal.add(Calendar.DAY_OF_WEEK, 7);
                }
                AppLogger.logInfo(cal.getTime() + " SET for anki");

                // Repeats every 7 days. On API 19 and above, setRepeating alarms are inexact and
                // may fire late.
                manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY * 7, pi);
            }


        } catch (Throwable ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    /**
     * Rebuilds the scheduling intent with the same action, component, package and request code, so
     * the matching alarm is found and cancelled. itemId must not be null.
     */
    public static void cancelScheduledAlarm(Context context, Long itemId) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context.getApplicationContext(), GeneralReceiver.class);
        alarmIntent.setAction("org.zaldeno.evillage.ANKI_NOTIF");
        alarmIntent.setPackage(context.getPackageName());
        alarmIntent.putExtra("itemId", itemId);
        manager.cancel(PendingIntent.getBroadcast(context, (int) (itemId.longValue() % Integer.MAX_VALUE), alarmIntent, 0));
    }

    /**
     * True only for exactly 7 items that all share the first item's minute-of-day and whose
     * Persian day indices rise by one from the first. For example, first index 2 requires indices
     * 2 to 8 in list order.
     */
    public static boolean isWeeklySchedule(List<AnkiScheduleItem> cheduleItems) {
        if (cheduleItems == null || cheduleItems.size() != 7) {
            return false;
        }
        for (int i = 1; i < cheduleItems.size(); i++) {
            if (!cheduleItems.get(i).getMinFromMidnight().equals(cheduleItems.get(0).getMinFromMidnight())) {
                return false;
            }
            // Item i must have the first item's index plus i, so list order matters as well as the
            // set of days.
            if (cheduleItems.get(i).getPersianDayIndex() - i != cheduleItems.get(0).getPersianDayIndex()) {
                return false;
            }
        }
        return true;
    }

}
