/*
 * Checks that SubTranscript's decoding getters return null, and do not throw, for a plain Persian
 * text and for start and end time fields that cannot be decoded.
 */
package org.zaldeno.hermes.json.model;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubTranscriptTest {

    @Test
    public void garbledServerTextsReadAsMissing() {
        SubTranscript sub = new SubTranscript();
        sub.setFa("plain, not encrypted");
        sub.setSt("AAAAAAAAAAAAAAAAAAAAAA==");
        sub.setEt("%%%");
        assertNull(sub.getFaDecrypted());
        assertNull(sub.getStartTimeAsMilli());
        assertNull(sub.getEndTimeAsMilli());
    }
}
