/*
 * Turns a dictionary Word into display text. renderWord decrypts the stored meaning when no parsed
 * XXBusinessWord is given, then chooses one of two layouts. When word.isEn2Fa() is true,
 * renderNumberedMeanings lists the top-level meanings in the numeric order of their type values.
 * Otherwise the word types are sorted as strings, and appendMeanings writes numbered, nested
 * meanings, with examples from appendExamples when they are enabled.
 */
package org.zaldeno.utils;

import android.content.Context;
import android.text.Html;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.XExample;
import model.XMeanCollection;
import model.XWordType;
import model.XXBusinessWord;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.hermes.util.CrashLogger;

public class WordRenderer {


    /**
     * The context is not kept, and instances hold no state.
     */
    private WordRenderer(Context context) {

    }

    public static WordRenderer newInstance(Context context) {
        return new WordRenderer(context);
    }

    /**
     * Appends each top-level meaning converted from HTML and followed by CRLF; nested sub-meanings
     * and examples are not written here.
     */
    private void appendHtmlMeanings(StringBuilder sb, List<XMeanCollection> subMeans, int number) {
        if (subMeans == null) {
            return;
        }

        for (XMeanCollection mean : subMeans) {
            sb.append(Html.fromHtml(mean.getValue()) + "\r\n");
        }
    }

    /**
     * Synchronized on the instance, so concurrent calls on one renderer run one at a time. Any
     * exception is logged and becomes a null result.
     */
    public synchronized String renderWord(Context context, Word word, XXBusinessWord dbWord) {
        try {
            if (dbWord == null) {
                byte[] dbMeanBytes = PbeAesCipher.decrypt(word.getMean());
                dbWord = new XXBusinessWord(dbMeanBytes);
                // The word object is built even when decryption yields null; the counter only
                // records the failure.
                if (dbMeanBytes == null) {
                    App.decryptFailedCounter++;
                }

            }

            Map<XWordType, XMeanCollection> means = dbWord.getMeanings();
            StringBuilder result = new StringBuilder();

            if (word.isEn2Fa()) {
                result.append(renderNumberedMeanings(context, word.getWord(), means));
                return result.toString();
            }

            Set<XWordType> wordTypes = means.keySet();
            XWordType[] wtArray = wordTypes.toArray(new XWordType[0]);
            try {
                // Types are ordered by the string compare of their values; if sorting throws, the
                // loop below still runs with whatever order the array holds.
                Arrays.sort(wtArray, new Comparator<XWordType>() {
                    @Override
                    public int compare(XWordType o1, XWordType o2) {
                        String value1 = o1.getValue();
                        String value2 = o2.getValue();
                        try {
                            return value1.compareTo(value2);
                        } catch (Throwable th) {
                            th.printStackTrace();
                            return 0;
                        }

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (XWordType wt : wtArray) {
                // A type whose value is "none" in any case gets no heading line, but its meanings
                // are still written.
                if (!wt.getValue().equalsIgnoreCase("none")) {
                    result.append(wt.getValue() + "\n");
                }
                // Numbering restarts for each type; the 1 is used only until an entry carries its
                // own number.
                appendMeanings(result, means.get(wt).getSubMeans(), 1);
            }

            return result.toString();
        } catch (Exception e) {
            CrashLogger.logCrash(e);
            AppLogger.log("failed rendering", e);
            return null;
        }
    }

    private String renderNumberedMeanings(Context context, String word, Map<XWordType, XMeanCollection> means) {
        StringBuilder result = new StringBuilder();
        if (means == null || means.keySet() == null) {
            return result.toString();
        }
        XWordType[] wtArray = means.keySet().toArray(new XWordType[0]);

        try {
            Arrays.sort(wtArray, new Comparator<XWordType>() {
                @Override
                public int compare(XWordType o1, XWordType o2) {
                    String value1 = o1.getValue();
                    String value2 = o2.getValue();
                    try {
                        // Values are compared as integers, so "10" comes after "2"; a value that
                        // is not an integer compares equal to anything.
                        return new Integer(Integer.parseInt(value1)).compareTo(
                                Integer.parseInt(value2)
                        );
                    } catch (Throwable th) {
                        th.printStackTrace();
                        return 0;
                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (XWordType wt : wtArray) {
            if (!wt.getValue().equalsIgnoreCase("none")) {
            }
            appendHtmlMeanings(result, means.get(wt).getSubMeans(), 1);
        }

        return result.toString();
    }

    private void appendMeanings(StringBuilder sb, List<XMeanCollection> subMeans, int mainMeanIndex) {
        if (subMeans == null) {
            return;
        }

        // A numbered entry starts a new main index and resets the sub counter, and each unnumbered
        // entry takes main.sub. For entries numbered 1, none, none, 2 the prefixes are 1:, 1.1:,
        // 1.2:, 2:.
        int subIndex = 1;
        for (XMeanCollection mean : subMeans) {
            if (mean.getNumber() != null) {
                mainMeanIndex = mean.getNumber();
                subIndex = 1;

                sb.append(mainMeanIndex + ": ");
                sb.append(mean.getValue() != null ? Html.fromHtml("" + mean.getValue()) : " ");
                if (App.DictionaryPrefs.isOxfordSamplesEnabled())
                    appendExamples(mean.getExamples(), sb);
            } else {
                sb.append(mainMeanIndex + "." + subIndex++ + ": ");

                sb.append(mean.getValue() != null ? Html.fromHtml("" + mean.getValue()) : " ");
                if (App.DictionaryPrefs.isOxfordSamplesEnabled())
                    appendExamples(mean.getExamples(), sb);
            }
            // Children receive the current main index and start their own sub counter at 1, so
            // unnumbered children of entry 2 are labelled 2.1, 2.2 and so on.
            appendMeanings(sb, mean.getSubMeans(), mainMeanIndex);
        }
    }

    /**
     * Writes each example after an "example: " prefix, with nothing between examples; it is
     * reached only when isOxfordSamplesEnabled() returns true.
     */
    private void appendExamples(List<XExample> examples, StringBuilder sb) {
        if (examples == null) {
            return;
        }
        for (XExample exm : examples) {
            sb.append("example: ");
            sb.append(Html.fromHtml(exm.getValue()));
        }
    }
}
