package org.zaldeno.anki;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A named group of cards. Cards refer to their box by title. ALL and DEFAULT_BOX are reserved
 * titles that are never stored as rows; packageName is not a column.
 */
@DatabaseTable
public class AnkiCardBox implements Serializable {

    public static final AnkiCardBox ALL = new AnkiCardBox("ALL");
    public static final AnkiCardBox DEFAULT_BOX = new AnkiCardBox("DEFAULT");

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String title;

    private String packageName;

    public AnkiCardBox() {
    }

    public AnkiCardBox(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isAll() {
        return ALL.getTitle().equalsIgnoreCase(title);
    }

    /**
     * The reserved boxes can be neither renamed nor deleted.
     */
    public boolean canEditOrDelete() {
        return !isAll() && !DEFAULT_BOX.getTitle().equalsIgnoreCase(title);
    }

    @Override
    public String toString() {
        return title;
    }
}
