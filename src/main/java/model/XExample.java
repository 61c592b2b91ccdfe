package model;

/**
 * One example sentence of a meaning (HTML).
 */
public class XExample {
    private final String value;

    public XExample(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
