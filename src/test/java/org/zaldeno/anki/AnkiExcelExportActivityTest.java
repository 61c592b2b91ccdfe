/*
 * Exports two cards through the export screen and reads the resulting spreadsheet back with the
 * jxl library. The output path comes from the confirmation dialog. After confirming, the test
 * waits for the completion message, then checks the header row, the apple row's word, note, sample
 * and box, and a blank category for the default box.
 */
package org.zaldeno.anki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zaldeno.anki.AnkiTests.*;
import static org.zaldeno.utils.DictTests.waitFor;

import android.content.Intent;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;

@RunWith(RobolectricTestRunner.class)
public class AnkiExcelExportActivityTest {
    @Test
    public void exportsCardsToExcelSheet() throws Exception {
        AnkiCard apple = card("apple", "Fruit", 0, 0);
        apple.setSample("An apple a day||Health||12");
        new AnkiCardCatalog().updateCard(apple);
        card("table", AnkiCardBox.DEFAULT_BOX.getTitle(), 2, DAY);
        // as the Leitner home starts it (below Android 11)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnkiExcelExportActivity.class);
        AnkiExcelExportActivity a = Robolectric.buildActivity(AnkiExcelExportActivity.class, intent).setup().get();
        a.findViewById(R.id.btnExport).performClick();
        // The confirmation message carries the output path on its second line.
        String target = text(dialog().getWindow().getDecorView(), R.id.dialogpal_message).split("\n")[1];
        press(android.R.id.button1);
        // The test polls until the dialog shows the completion notice, and only then opens the
        // file.
        waitFor(() -> text(dialog().getWindow().getDecorView(), R.id.dialogpal_message)
                .startsWith(a.getString(R.string.created_excel_output_notification)));

        Workbook book = Workbook.getWorkbook(new File(target));
        Sheet sheet = book.getSheet(0);
        // Three rows: the header plus one row for each card.
        assertEquals(3, sheet.getRows());
        String header = "";
        for (int c = 0; c < sheet.getColumns(); c++) header += sheet.getCell(c, 0).getContents() + "|";
        assertEquals("Word|Note|UK Pronunciation|US Pronunciation|Fa|Sample|Category|", header);
        assertEquals("apple", sheet.getCell(0, 1).getContents());
        assertEquals("meaning of apple", sheet.getCell(1, 1).getContents());
        // Only the text before the first || of the sample is written.
        assertEquals("An apple a day", sheet.getCell(5, 1).getContents());
        assertEquals("Fruit", sheet.getCell(6, 1).getContents());
        assertEquals("table", sheet.getCell(0, 2).getContents());
        // the default box leaves the category blank
        assertTrue(sheet.getCell(6, 2).getContents().isEmpty());
        book.close();
    }
}
