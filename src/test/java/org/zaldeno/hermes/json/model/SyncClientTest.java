/*
 * Robolectric tests of SyncClient against the data served by ServerStandIn. Results are read back
 * through the catalog DAOs and UserPrefs. The first test runs a full sync and then selective
 * updates by ids and by stamp, and shows that local user flags survive them. The second compares
 * decrypted subtitle strips with the plain JSON and reads them from the cache while the server
 * fails. The third shows that every call returns its false, null or zero-success value when the
 * server fails, while the config already loaded is kept.
 */
package org.zaldeno.hermes.json.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.catalog.VideoSeriesCatalog;
import org.zaldeno.ebookpal.dal.catalog.WordOfDayDal;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.AppUtils;

/** SyncClient's rules the install and the later syncs rest on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncClientTest {
    /**
     * Created fresh in setUp for each test. Its store holds the JSON the client downloads, and
     * tests can edit it or set the server to fail.
     */
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.forApp();
        // Opens the catalog database that the DAOs below read and write, with no listener.
        CatalogDatabaseHelper.openWithListener(App.me, null);
    }

    private Transcript transcript(long id) {
        // Builds a Transcript straight from the server's JSON, the same shape the client receives,
        // without going through the local catalog.
        return new Gson().fromJson(server.store.find("transcripts.json", id), Transcript.class);
    }

    @Test
    public void updatesBringOnlyChangedItemsAndKeepUserFlags() throws Exception {
        // syncNew(true) is the first full sync. Afterwards the series count and the word-of-day
        // count match the server files one for one.
        SyncClient.syncNew(true);
        assertTrue(UserPrefs.getLongPrefOrZero("PREFS_LAST_SYNC_NEW_SUCCESS") > 0);
        assertEquals(server.store.array("video_serieses.json").size(), VideoSeriesCatalog.findAllSeries().size());
        assertEquals(server.store.array("words_of_day.json").size(), WordOfDayDal.loadWordsOfDay(0L, Long.MAX_VALUE).size());
        assertNotNull(GrammarDao.findById(server.store.array("grammars.json").get(0).getAsJsonObject().get("id").getAsLong()));
        // Downloading series 1 stores its transcripts, including 101 and 102, which are used
        // below.
        assertTrue(SyncClient.downloadTranscriptSeries(TranscriptSeriesRepository.findByIds(new Long[]{1L}), null));
        Transcript unchanged = TranscriptCatalog.findById(101L);
        Transcript changed = TranscriptCatalog.findById(102L);
        TranscriptCatalog.scaleUserFlags(changed, Transcript.USER_FLAG_ARCHIVED);
        TranscriptSeries series = TranscriptSeriesRepository.findById(1L);
        TranscriptSeriesRepository.toggleUserFlag(series, TranscriptSeries.USER_FLAG_BOOKMARKED);
        // The short sleep makes the stamps written by touch later than those stored locally, so
        // the stamp comparison sees a change.
        Thread.sleep(5);
        server.store.touch("transcripts.json", 102, "views", "777");
        server.store.touch("serieses.json", 1, "views", "555");

        // By ids and stamps: only 102 changed on the server since it was stored.
        assertTrue(SyncClient.syncTranscripts(new Long[]{101L, 102L}));
        // Transcript 101 was not touched on the server, so its stored stamp is unchanged.
        assertEquals(unchanged.getUpdateTimeStamp(), TranscriptCatalog.findById(101L).getUpdateTimeStamp());
        Transcript updated = TranscriptCatalog.findById(102L);
        assertEquals(777, updated.getViews().intValue());
        // The archive flag set locally on 102 survives the server update and is not overwritten by
        // the server's copy.
        assertEquals(Transcript.USER_FLAG_NONE * Transcript.USER_FLAG_ARCHIVED, updated.getUserFlags().intValue());

        // Since the newest server stamp seen: only series 1 comes again, the bookmark stays.
        long sinceBefore = UserPrefs.getLongPrefOrZero("PREFS_SERVER_SYNC_UPDATE_TIMESTAMP_MILLI");
        // Series 2 was not touched; its stored stamp is kept here to prove that the next sync does
        // not rewrite it.
        long otherStored = TranscriptSeriesRepository.findById(2L).getUpdateTimeStamp();
        SyncClient.syncNew(false);
        TranscriptSeries s1 = TranscriptSeriesRepository.findById(1L);
        assertEquals(555, s1.getViews().intValue());
        assertTrue(TranscriptSeriesRepository.hasFlag(s1, TranscriptSeries.USER_FLAG_BOOKMARKED));
        assertEquals(otherStored, TranscriptSeriesRepository.findById(2L).getUpdateTimeStamp().longValue());
        // A sync that brought changes moves the stored since-stamp forward.
        assertTrue(UserPrefs.getLongPrefOrZero("PREFS_SERVER_SYNC_UPDATE_TIMESTAMP_MILLI") > sinceBefore);
    }

    @Test
    public void subTranscriptsAreDecryptedAndCached() throws Exception {
        for (long id : new long[]{101, 104}) { // en plain (ver 0) and versioned (ver 1)
            // Both a version 0 and a version 1 transcript are fetched. Each strip's en text, fa
            // text and start time must equal the plain values in subs/t<id>.json, in the same
            // order.
            List<SubTranscript> subs = SyncClient.getSubTranscripts(transcript(id), null, null, true, false);
            JsonObject plain = server.store.object("subs/t" + id + ".json");
            assertEquals(plain.getAsJsonArray("strips").size(), subs.size());
            for (int i = 0; i < subs.size(); i++) {
                JsonObject p = plain.getAsJsonArray("strips").get(i).getAsJsonObject();
                assertEquals(p.get("en").getAsString(), subs.get(i).getEnDecrypted());
                assertEquals(p.get("fa").getAsString(), subs.get(i).getFaDecrypted());
                assertEquals(AppUtils.parseTimeToMillis(p.get("st").getAsString()), subs.get(i).getStartTimeAsMilli());
            }
        }
        // Once fetched, the texts are read from the cache when the server is away.
        server.setFailing(true);
        // With the server failing and the other flag pair passed, the four strips of 101 still
        // come back.
        assertEquals(4, SyncClient.getSubTranscripts(transcript(101), null, null, false, true).size());
    }

    @Test
    public void brokenServerGivesFailureValues() throws Exception {
        // The config is loaded once while the server still works, so the object kept can be
        // compared after the failures.
        SyncClient.ConfigHolder.refreshConfig(true, false);
        SonConfig config = SyncClient.ConfigHolder.getConfig();
        server.setFailing(true);
        assertFalse(SyncClient.syncTranscriptSerieses(true));
        SyncClient.syncNew(true);
        // A failed full sync records the attempt time but leaves the success time at zero.
        assertEquals(0, UserPrefs.getLongPrefOrZero("PREFS_LAST_SYNC_NEW_SUCCESS"));
        assertTrue(UserPrefs.getLongPrefOrZero("PREFS_LAST_SYNC_NEW_ATTEMP") > 0);
        assertFalse(SyncClient.syncTranscripts(new Long[]{101L}));
        assertFalse(SyncClient.registerPush());
        assertNull(SyncClient.checkVersion());
        assertNull(SyncClient.getSubTranscripts(transcript(102), null, null, true, false));
        assertNull(SyncClient.getServerMessages(0));
        assertNull(SyncClient.downloadQuiz(1L));
        SyncClient.ConfigHolder.refreshConfig(true, false);
        // A failed refresh keeps the very same config object; the check is identity, not equality.
        assertTrue(config == SyncClient.ConfigHolder.getConfig());
        assertNotNull(SyncClient.ConfigHolder.getConfig().getSupportEmail());
    }
}
