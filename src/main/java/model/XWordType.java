package model;

/**
 * A part of speech (Oxford: "noun", "verb", ..., or "none") or, in the Persian dictionaries, the
 * number of a meaning group ("1", "2", ...). Key of XXBusinessWord.getMeanings().
 */
public class XWordType {
    private final String value;

    public XWordType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XWordType)) {
            return false;
        }
        String other = ((XWordType) o).value;
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
