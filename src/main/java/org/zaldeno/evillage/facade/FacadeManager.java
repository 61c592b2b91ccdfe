/*
 * A lazily created singleton that keeps registered FacadeListeners and broadcasts state changes to
 * them. The series and grammar actions first update a user flag through TranscriptSeriesRepository
 * or GrammarDao, then notify each listener whose isInterestedIn accepts the flag, skipping the
 * caller. Every list access synchronizes on the list itself, so callbacks run while that lock is
 * held. Delivery follows registration order. Failures during delivery are logged and recorded to
 * Crashlytics.
 */
package org.zaldeno.evillage.facade;

import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.firebase.MyException;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.TranscriptSeries;

public class FacadeManager {

    private static FacadeManager instance;

    /**
     * Also serves as the lock for every read and write of itself.
     */
    final List<FacadeListener> listeners;

    private FacadeManager() {
        listeners = new ArrayList<>();
    }

    /**
     * After clearInstance, the next call builds a fresh manager with an empty list.
     */
    public static FacadeManager getInstance() {
        if (instance == null) {
            instance = new FacadeManager();
        }
        return instance;
    }

    /**
     * There is no caller exclusion here; every interested listener gets onFlagChanged.
     */
    public void notifyFlagChanged(Flag flag) {
        try {
            synchronized (listeners) {
                for (FacadeListener fl : listeners) {
                    if (fl != null && fl.isInterestedIn(flag))
                        fl.onFlagChanged(flag);
                }
            }
        } catch (Throwable e) {
            // A throw from one listener ends the loop, so listeners after it receive nothing for
            // this flag.
            AppLogger.logInfo("exception caught: " + e.getMessage());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new MyException("notifyFlagChanged", e));
        }
    }

    public void addSeriesToLibrary(TranscriptSeries series, FacadeListener caller) {
        // The flag is written before notifying, so listeners read the updated series state in
        // their callback.
        TranscriptSeriesRepository.toggleUserFlag(series, TranscriptSeries.USER_FLAG_MY_LIBRARY);
        notifySeriesStatusChanged(series, Flag.MY_LIBRARY, caller);
    }

    public static void clearInstance() {
        if (instance != null) {
            synchronized (instance.listeners) {
                instance.listeners.clear();
            }
            instance = null;
        }
    }

    public void removeListener(FacadeListener fl) {
        if (fl != null) {
            try {
                synchronized (listeners) {
                    listeners.remove(fl);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(new MyException("unregister", e));
            }
        }
    }

    public void addListener(FacadeListener listener) {
        if (listener != null) {
            try {
                synchronized (listeners) {
                    // Through this method alone the list peaks at 151: at size 150 neither branch
                    // runs and the add makes 151; the next add finds 151, drops the ten oldest to
                    // get 141, then adds to reach 142.
                    if (listeners.size() > 200) {
                        AppLogger.logInfo("WARNING: clearing, facade manager q size exceeded");
                        listeners.clear();
                    } else if (listeners.size() > 150) {
                        AppLogger.logInfo("WARNING: trimming first items, facade manager q size exceeded");
                        for (int i = 0; i < 10; i++) {
                            if (listeners.size() > 0)
                                listeners.remove(0);
                        }
                    }
                    // Duplicates by equals are ignored, so re-registering keeps the original
                    // position.
                    if (!listeners.contains(listener))
                        listeners.add(listener);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void bookmarkSeries(TranscriptSeries series, FacadeListener caller) {
        TranscriptSeriesRepository.toggleUserFlag(series, TranscriptSeries.USER_FLAG_BOOKMARKED);
        notifySeriesStatusChanged(series, Flag.BOOKMARK, caller);
    }

    public void bookmarkGrammar(Grammar grammar, FacadeListener caller) {
        // A null grammar returns before touching the DAO or notifying anyone; the series methods
        // have no such check.
        if (grammar == null)
            return;
        GrammarDao.scaleUserFlags(grammar, Grammar.USER_FLAG_BOOKMARKED);
        notifyGrammarStatusChanged(grammar, Flag.BOOKMARK, caller);
    }

    /**
     * Flags are written at once for each series with id > 0; notifications for those same series
     * are posted to hr to run later. Series with id <= 0 are skipped in both passes.
     */
    public void addAllSeriesToLibrary(final List<TranscriptSeries> series, final FacadeListener caller, Handler hr) {
        for (TranscriptSeries s : series) {

            if (s.getId() > 0)
                TranscriptSeriesRepository.toggleUserFlag(s, TranscriptSeries.USER_FLAG_MY_LIBRARY);
        }
        hr.post(new Runnable() {
            @Override
            public void run() {
                for (TranscriptSeries s : series) {
                    if (s.getId() > 0)
                        notifySeriesStatusChanged(s, Flag.MY_LIBRARY, caller);
                }
            }
        });
    }

    public void notifyLibraryRefreshed() {
        // Delivers a null series with no caller excluded, so every interested
        // onSeriesStatusChanged must accept null.
        notifySeriesStatusChanged(null, Flag.LIBRARY_REFRESHED, null);
    }

    public enum Flag {
        REFRESH_USER_MAIN_LEVEL, SIGNIN_CHANGED, RECENT, ARCHIVE, DONE, BOOKMARK, MY_LIBRARY, HISTORY_STATUS_CHANGED, LIBRARY_REFRESHED, SOCIAL_POST_LIKE_STATUS_CHANGED
    }

    public void archiveSeries(TranscriptSeries series, FacadeListener caller) {
        TranscriptSeriesRepository.toggleUserFlag(series, TranscriptSeries.USER_FLAG_ARCHIVED);
        notifySeriesStatusChanged(series, Flag.ARCHIVE, caller);
    }

    private void notifyGrammarStatusChanged(Grammar grammar, Flag flag, FacadeListener caller) {
        try {
            synchronized (listeners) {
                for (FacadeListener o : listeners) {
                    if (o != null && o.isInterestedIn(flag)) {
                        // The caller is matched by equals and skipped; with a null caller every
                        // interested listener is notified.
                        if (caller != null && caller.equals(o))
                            // the designated listener should not listen. usually caller
                            continue;
                        o.onGrammarStatusChanged(grammar, flag);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new MyException("notifyGrammarStatusChanged", e));
        }
    }

    public void markGrammarDone(Grammar grammar, FacadeListener caller) {
        GrammarDao.scaleUserFlags(grammar, Grammar.USER_FLAG_DONE);
        notifyGrammarStatusChanged(grammar, Flag.DONE, caller);
    }

    /**
     * Public so callers can broadcast without changing any flag; the same delivery path is used by
     * the add, bookmark and archive methods.
     */
    public void notifySeriesStatusChanged(TranscriptSeries series, Flag flag, FacadeListener caller) {
        try {
            synchronized (listeners) {
                for (FacadeListener o : listeners) {
                    if (o != null && o.isInterestedIn(flag)) {
                        if (caller != null && caller.equals(o))
                            // the designated listener should not listen. usually caller
                            continue;
                        o.onSeriesStatusChanged(series, flag);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new MyException("notifySeriesStatusChanged", e));
        }
    }
}
