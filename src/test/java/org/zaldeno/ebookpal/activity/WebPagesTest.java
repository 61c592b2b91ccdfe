/*
 * Builds each screen from an intent with the extras it reads, then checks the URL the shadow
 * WebView recorded and that JavaScript is enabled. Both screens are covered in one test.
 */
package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.ebookpal.activity.onlinesearch.OnlineDicMeta;
import org.zaldeno.ebookpal.activity.onlinesearch.OnlineDicsSearchActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.DictTests;

/** OnlineDicsSearchActivity and WebActivity open their pages in a WebView (Robolectric's records the load). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Test
    public void openTheirPagesInAWebView() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OnlineDicsSearchActivity.class)
                .putExtra("word", " book ").putExtra("onlineDicMeta", new OnlineDicMeta("dic", "http://127.0.0.1/dic/[word]?q=1"));
        OnlineDicsSearchActivity search = Robolectric.buildActivity(OnlineDicsSearchActivity.class, i).setup().get();
        WebView web = search.findViewById(R.id.web);
        assertEquals("http://127.0.0.1/dic/book?q=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Closing the hint stores "false" under p154.
        search.findViewById(R.id.btnCloseHint).performClick();
        DictTests.idle();
        assertEquals("false", org.zaldeno.ebookpal.util.UserPrefs.getPref("p154"));

        Intent w = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("PARAM_HTML", "book");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, w).setup().get();
        DictTests.idle();
        WebView web2 = page.findViewById(R.id.web);
        // Given only PARAM_HTML "book", the page loads a word URL that ends in /word/book.
        assertEquals("http://fastdic.com/word/book", shadowOf(web2).getLastLoadedUrl());
        assertTrue(web2.getSettings().getJavaScriptEnabled());
    }
}
