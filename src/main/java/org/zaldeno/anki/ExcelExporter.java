/*
 * Writes a list of cards to an Excel workbook file with one sheet: a header row, then one row per
 * card. Word is always column 0. The other columns appear only when their flag is set, in the
 * order note, UK and US pronunciation, Fa, Oxford, sample, category. carry holds the next free
 * column so header and row cells line up. The optional Switchable receives percent progress and
 * cancels the export when isOn reports true. Returns true once the workbook is written, false on
 * an IOException.
 */
package org.zaldeno.anki;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.PronounceLookup;
import org.zaldeno.ebookpal.dal.model.Pronounce;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.utils.WordRenderer;

public class ExcelExporter {

    public static boolean exportToExcel (List<AnkiCard> cards, File notesFile, boolean exportNotes, boolean exportSamples, boolean exportFa, boolean exportOxford, boolean exportPronoun, boolean exportCategory, Switchable s){
        AppLogger.logInfo("writing to file "+notesFile.getAbsolutePath());
        WorkbookSettings setts = new WorkbookSettings();
        setts.setLocale(new Locale("en", "EN"));
        WritableWorkbook workbook;
        try {
            workbook = Workbook.createWorkbook(notesFile, setts);
            WritableSheet sheet = workbook.createSheet("Leitner Words", 0);
            try {

                Label label;
                label = new Label(0, 0, "Word");
                sheet.addCell(label);
                // carry starts after the Word column and advances once per enabled header, so it
                // ends up equal to the total column count.
                int carry = 1;

                if (exportNotes) {
                    // Note is the first optional column, so it can use index 1 directly.
                    Label labelNote = new Label(1, 0, "Note");
                    sheet.addCell(labelNote);
                    carry++;
                }
                if (exportPronoun) {
                    Label labelUK = new Label(carry, 0, "UK Pronunciation");
                    sheet.addCell(labelUK);
                    carry++;
                    Label labelUS = new Label(carry, 0, "US Pronunciation");
                    sheet.addCell(labelUS);
                    carry++;
                }
                if (exportFa) {
                    Label labelSample = new Label(carry, 0, "Fa");
                    sheet.addCell(labelSample);
                    carry++;
                }
                // The Oxford column needs both the flag and an installed Oxford dictionary. The
                // same check is reused for each row, so headers and cells stay aligned.
                boolean shouldUseOx = DicServiceFacade.getInstance().getOxfordDic().installed;
                if (exportOxford && shouldUseOx) {
                    Label labelOX = new Label(carry, 0, "Oxford");
                    sheet.addCell(labelOX);
                    carry++;
                }

                if (exportSamples) {
                    Label labelSample = new Label(carry, 0, "Sample");
                    sheet.addCell(labelSample);
                    carry++;
                }

                if (exportCategory) {
                    Label labelCategory = new Label(carry, 0, "Category");
                    sheet.addCell(labelCategory);
                    carry++;
                }

                WordRenderer renderer = WordRenderer.newInstance(App.me);

                // x is advanced when the word cell is written, so it also serves as the row index
                for (int x = 0; x < cards.size(); ) {
                    if (s != null) {
                        if (s.isOn()) {
                            // CancellationException is a RuntimeException, so the catch below
                            // closes the workbook and rethrows it to the caller.
                            throw new CancellationException();
                        }
                        // Progress counts the card about to be written: with 4 cards it reports
                        // 25, 50, 75, then 100 before the last row.
                        s.setState((x + 1) * 100 / cards.size());
                    }
                    AnkiCard card = cards.get(x);
                    // Pre-increment puts card 0 on row 1, just under the header row.
                    Label rWord = new Label(0, ++x, card.getWord());
                    sheet.addCell(rWord);
                    // The column index is reset for each row and rebuilt in the same order as the
                    // headers.
                    carry = 1;
                    if (exportNotes) {
                        if (card.getUserNote() != null) {
                            Label rNote = new Label(1, x, card.getUserNote());
                            sheet.addCell(rNote);
                        }
                        // carry advances even when the note is null, so later cells stay under
                        // their headers.
                        carry++;
                    }

                    if (exportPronoun) {
                        Pronounce pronounce = PronounceLookup.findByWord(card.getWord());
                        if (pronounce != null) {
                            if (pronounce.getUk() != null) {
                                Label rUk = new Label(carry, x, pronounce.getUk());
                                sheet.addCell(rUk);
                            }
                            carry++;
                            if (pronounce.getUs() != null) {
                                Label rUs = new Label(carry, x, pronounce.getUs());
                                sheet.addCell(rUs);
                            }
                            carry++;
                        } else
                            carry += 2;
                    }
                    // The Fa cell joins every rendered lookup result; with no results, an empty
                    // cell is still written.
                    String full = "";
                    if (exportFa) {
                        List<Word> faWords = DicServiceFacade.getInstance().googleLookup.lookup(card.getWord());
                        for (Word w : faWords) {
                            full += renderer.renderWord(App.me, w, null);
                        }
                        Label rFa = new Label(carry, x, full);
                        sheet.addCell(rFa);
                        carry++;
                    }
                    full = "";
                    if (exportOxford && shouldUseOx) {
                        List<Word> oxfordWords = DicServiceFacade.getInstance().oxfordLookup.lookup(card.getWord());
                        for (Word w : oxfordWords) {
                            full += renderer.renderWord(App.me, w, null);
                        }
                        Label rOX = new Label(carry, x, full);
                        sheet.addCell(rOX);
                        carry++;
                    }
                    if (exportSamples) {
                        if (card.getSample() != null) {
                            // Only the first part returned by splitSample goes into the cell.
                            Label rSample = new Label(carry, x, AnkiCardHelper.splitSample(card.getSample())[0]);
                            sheet.addCell(rSample);
                        }
                        carry++;
                    }
                    if (exportCategory) {
                        // A null box, or one matching the default box title ignoring case, leaves
                        // the category cell blank.
                        if (card.getBox() != null && !card.getBox().equalsIgnoreCase(AnkiCardBox.DEFAULT_BOX.getTitle())) {
                            Label rBox = new Label(carry, x, card.getBox());
                            sheet.addCell(rBox);
                        }
                        carry++;
                    }

                }
            } catch (RowsExceededException e) {
                // A cell write error is printed and the loop stops; the cells added so far are
                // still written below and true is returned.
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                try {
                    // On a runtime error the workbook is closed, skipping write(), and the error
                    // is rethrown.
                    workbook.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
                throw e;
            }
            // write() saves the collected cells and is called before close().
            workbook.write();
            try {
                workbook.close();
            } catch (WriteException e) {
                e.printStackTrace();
            }
            AppLogger.logInfo("excel file created.");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
