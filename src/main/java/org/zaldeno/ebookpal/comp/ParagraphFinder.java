/*
 * Extracts the sentence around a text selection so it can be looked up, keeping the text and
 * selection bounds in static fields shared by every caller. setText and setSelection must be
 * called first. getSelectedParagraph then cuts the text to the nearest sentence boundaries and
 * returns that sentence together with the book title.
 */
package org.zaldeno.ebookpal.comp;

import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class ParagraphFinder {
    private static ParagraphFinder instance;

    static {
        Executors.newSingleThreadExecutor();
    }

    /**
     * Character offsets into text. They stay -1 until setSelection runs.
     */
    public static long selectionStart = -1;
    public static long selectionEnd = -1;
    private static String text;

    private ParagraphFinder() {

    }

    public static ParagraphFinder getInstance() {
        if (instance == null) {
            instance = new ParagraphFinder();
        }
        return instance;
    }

    public void setSelection(int start, int end) {
        selectionStart = start;
        selectionEnd = end;
    }

    /**
     * Only the first word of the selection is matched. A span of more than five words is split on
     * periods and newlines, and the first sentence containing the word, ignoring case, is kept.
     * The result is sentence||title||-1, or null on any error, such as text not being set.
     */
    public String getSelectedParagraph(String selectedWord) {
        try {
            selectedWord = selectedWord.trim().replace("\n", " ");
            if (selectedWord.contains(" ")) {
                selectedWord = selectedWord.split(" ")[0].trim();
            }
            String left = text.substring(0, (int) selectionStart);
            String right = text.substring((int) selectionEnd);
            int baseIndex = text.length() - (right.length() + left.length());
            // Start is one past the last period, newline, question mark, exclamation mark or quote
            // before the selection, or 0 if there is none.
            int start = AppUtils.maxValue(left.lastIndexOf("."), left.lastIndexOf("\n"), left.lastIndexOf("?"), left.lastIndexOf("!"), left.lastIndexOf("\"")) + 1;
            int end = AppUtils.minPositiveValue(right.indexOf("."), right.indexOf("\n"), right.indexOf("?"), right.indexOf("!"), right.indexOf("\"")) + 1;
            // baseIndex equals the selection length, so finalEnd is selectionEnd plus end. In "Hi.
            // The cat sat." with the selection 8–11 on "cat", start is 3 and end is 5, so finalEnd
            // is 16, giving "The cat sat.".
            int finalEnd = baseIndex + end + left.length();
            String candidatePara = text.substring(start, finalEnd).trim();
            if (candidatePara.split(" ").length > 5) {
                String prePara = candidatePara;
                prePara = prePara.replace("\r\n", ".").replace("\n", ".").trim();
                while (prePara.contains("..")) {
                    prePara = prePara.replace("..", ".");
                }
                String[] sentences = prePara.split("[.]");
                for (String sentence : sentences) {
                    if (sentence.toLowerCase().contains(selectedWord.toLowerCase())) {
                        candidatePara = sentence.trim() + ".";
                        break;
                    }
                }
            }
            return candidatePara + "||" + getBookTitle() + "||-1";
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("getParagraphClickedLastAndMeta", e);
        }
        return null;
    }

    public static void setText(String text) {
        ParagraphFinder.text = text;
    }

    /**
     * A stream series uses the episode title alone; other series prefix the series title, as
     * "Series, Episode". Any failure, such as no loaded transcript, falls back to a fixed name.
     */
    private String getBookTitle() {
        try {
            TranscriptSeries series = App.TranscriptHolder.transcript.getTranscriptSeries();
            if (series.getSeriesType().equals("stream")) {
                return App.TranscriptHolder.transcript.getTitle();
            } else {
                return series.getTitle() + ", " + App.TranscriptHolder.transcript.getTitle();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return "Unknown Book Name";
        }
    }

}
