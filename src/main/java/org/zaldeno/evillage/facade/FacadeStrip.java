package org.zaldeno.evillage.facade;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.hermes.json.model.SonPromoteApp;
import org.zaldeno.hermes.json.model.TranscriptSeries;

/**
 * One row of FacadeFragment. Its title doubles as the books bar label, so a tap on the bar finds
 * the strip by title. Only one of the kind flags (purchase, promote app, books bar, update app,
 * hint, groups) is set; a strip with none of them shows its series list.
 */
public class FacadeStrip extends BookItem {
    public String title;
    public String description;
    public List<TranscriptSeries> serieses = new ArrayList<>();
    public List<SeriesGroup> groups;
    public SonPromoteApp promoteApp;
    public boolean isPurchase;
    public boolean isBooksBar;
    public boolean isUpdateApp;
    public boolean isHint;
    public int textColor;
    public int backgroundColor;

    public FacadeStrip(String title, String description, int drawableRes, int textColor, int backgroundColor, List<TranscriptSeries> serieses) {
        super(title, drawableRes);
        this.title = title;
        this.description = description;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        if (serieses != null) this.serieses = serieses;
    }

    public FacadeStrip(SonPromoteApp promoteApp) {
        super(promoteApp.getTitle(), -1);
        this.title = promoteApp.getTitle();
        this.description = promoteApp.getDescription();
        this.promoteApp = promoteApp;
    }

    public FacadeStrip(int textColor, int backgroundColor, boolean isPurchase) {
        super(null, -1);
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.isPurchase = isPurchase;
    }

    public FacadeStrip(boolean isBooksBar, boolean isUpdateApp) {
        super(null, -1);
        this.isBooksBar = isBooksBar;
        this.isUpdateApp = isUpdateApp;
    }

    public FacadeStrip(String hint) {
        super(hint, -1);
        this.title = hint;
        this.isHint = true;
    }
}
