/*
 * Renders one line holding a blur marker and a choice marker into a TextView under Robolectric,
 * then drives both resulting spans by calling their click handlers directly and checks the text
 * and spans left behind.
 */
package app.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zaldeno.evillage.R;

import app.markup.span.BlurToggleSpan;
import app.markup.span.SmartChoiceSpan;

@RunWith(RobolectricTestRunner.class)
public class MarkupRendererTest {

    /**
     * The characters a span covers, used to check where each span was placed.
     */
    private static String spanned(Spanned s, Object span) {
        return s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
    }

    @Test
    public void blurRevealsOnTapAndChoiceMarksTheAnswer() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextView tv = new TextView(a);
        // The markers and the choice's first option are expected to vanish from the text, leaving
        // the later options visible as "is/was".
        MarkupRenderer.render(a, tv, "Hide ^^secret^^ then pick $$was/is/was$$.", null, false);
        Spanned s = (Spanned) tv.getText();
        assertEquals("Hide secret then pick is/was.", s.toString());

        BlurToggleSpan blur = s.getSpans(0, s.length(), BlurToggleSpan.class)[0];
        assertEquals("secret", spanned(s, blur));
        TextPaint paint = new TextPaint();
        // A mask filter on the paint stands for blurring: present before the tap, gone after it.
        blur.updateDrawState(paint);
        assertNotNull(paint.getMaskFilter());
        blur.onClick(tv);
        blur.updateDrawState(paint);
        assertNull(paint.getMaskFilter());

        SmartChoiceSpan choice = s.getSpans(0, s.length(), SmartChoiceSpan.class)[0];
        assertEquals("is/was", spanned(s, choice));
        // Clicking the choice is expected to remove its span and add a strikethrough on the wrong
        // option and a correct-colour span on the right one.
        choice.onClick(tv);
        Spanned after = (Spanned) tv.getText();
        assertEquals(0, after.getSpans(0, after.length(), SmartChoiceSpan.class).length);
        StrikethroughSpan[] struck = after.getSpans(0, after.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        assertEquals("is", spanned(after, struck[0]));
        int correct = a.getResources().getColor(R.color.smart_choices_correct_highlight);
        int marked = 0;
        for (ForegroundColorSpan f : after.getSpans(0, after.length(), ForegroundColorSpan.class)) {
            // Only the first correct-coloured span has its text checked; the count afterwards
            // requires there be exactly one.
            if (f.getForegroundColor() == correct && marked++ == 0) assertEquals("was", spanned(after, f));
        }
        assertEquals(1, marked);
    }
}
