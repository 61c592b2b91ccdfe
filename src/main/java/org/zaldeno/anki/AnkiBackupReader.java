/*
 * Reads a binary card backup in DataInputStream format: an int version, an int card count, a long
 * timestamp, then one record per card of long id, long day id, short room, boolean studied flag,
 * and two modified-UTF strings for word and sample. readCards decodes every record into Card
 * objects and reports percent progress. readHeader decodes only the header plus up to five records
 * for a preview. The reader is a lazily created single instance.
 */
package org.zaldeno.anki;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.EmptyCatalogStubB;
import org.zaldeno.ebookpal.dal.model.Card;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.Switchable;

public class AnkiBackupReader {

    private AnkiBackupReader(){
        new EmptyCatalogStubB();
    }

    private static AnkiBackupReader instance;

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static AnkiBackupReader getInstance() {
        if (instance == null) {
            instance = new AnkiBackupReader();
        }
        return instance;
    }

    @Deprecated
    public List<Card> readCards(InputStream input, Switchable switchable) throws IOException {
        List<Card> cards = new ArrayList<>();
        DataInputStream in = null;
        try {
            AppLogger.logInfo("Restoring cards...");
            in = new DataInputStream(input);
            @SuppressWarnings("unused")
            int version = in.readInt(); //version
            int counts = in.readInt();
            @SuppressWarnings("unused")
            long time = in.readLong(); //time
            AppLogger.logInfo("counts should be " + counts);
            int progress = 0;
            // div makes the callback fire about once per percent. With counts 250, div is 2, so
            // states are sent at progress 0, 2, 4 and so on; progress 124 sends 124*100/250 = 49.
            // Math.max keeps div at 1 for fewer than 100 cards, so the modulo never divides by
            // zero.
            int div = Math.max(1, counts / 100);
            // Exactly counts records are read. A stream that ends early makes a read throw
            // EOFException, which the catch logs and rethrows.
            while (progress < counts) {
                Card c = new Card();
                c.setId(in.readLong());
                c.setDayId(in.readLong());
                c.setRoom(in.readShort());
                c.setStudied(in.readBoolean());
                c.setWord(in.readUTF());
                String sample = in.readUTF();
                // An empty sample string is stored as null on the card.
                if (sample.length()>0)
                    c.setSample(sample);
                else
                    c.setSample(null);
                if (switchable != null) {
                    if (progress % div == 0) {
                        switchable.setState((progress * 100) / counts);
                    }
                }
                cards.add(c);
                progress++;
            }
        } catch (Exception e) {
            AppLogger.log("restore failed",e);
            throw e;
        } finally {
            // The wrapper and the caller's stream are both closed here, on success or failure.
            try {
                in.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cards;
    }

    @Deprecated
    public AnkiBackupHeader readHeader(File f){
        DataInputStream in = null;
        try {

            in = new DataInputStream(new FileInputStream(f));

            int version = in.readInt(); //version
            int counts = in.readInt();
            long time = in.readLong(); //time
            int progress = 0;
            List<String> words = new ArrayList<>();
            // Reads at most five records. Every field must still be read in order to reach the
            // next record, even though only the word is kept.
            while (progress < Math.min(counts, 5)) {
                long i = in.readLong();
                long day = in.readLong();
                short room = in.readShort();
                boolean studied = in.readBoolean();
                String word = in.readUTF();
                // Keeps distinct words in first-seen order, so three records with the same word
                // give a one-element list.
                if (!words.contains(word))
                    words.add(word);
                String sample = in.readUTF();
                progress++;
            }
            // A file shorter than the header, or any read error, skips this return and yields
            // null.
            return new AnkiBackupHeader(version,f,counts,time,words);
        } catch (Exception e) {
            // unreadable backup: no header
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


}
