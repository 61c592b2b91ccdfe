package e.a.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the showcase sequence of the walkthrough library that the code names by its short
 * names e.a.a.a (served by no registry; names kept as the code uses them): a(item) adds a
 * showcase, b() counts them, a() shows them one after another, each after the previous one is
 * dismissed.
 */
public class c_2 {
    private final List<b_2> items = new ArrayList<>();

    public c_2 a(b_2 item) {
        items.add(item);
        return this;
    }

    public int b() {
        return items.size();
    }

    public void a() {
        show(0);
    }

    private void show(final int index) {
        if (index >= items.size()) return;
        items.get(index).show(new Runnable() {
            @Override
            public void run() {
                show(index + 1);
            }
        });
    }
}
