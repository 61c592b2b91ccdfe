package model;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One meaning (HTML value, optional number, examples) and the meanings nested under it. The root
 * collection of a word type has no value of its own, only sub-meanings.
 */
public class XMeanCollection {
    private Integer number;
    private String value;
    private final List<XExample> examples = new ArrayList<>();
    private final List<XMeanCollection> subMeans = new ArrayList<>();

    /**
     * Layout (DataInput): byte hasNumber [int number], byte hasValue [UTF value], int exampleCount,
     * UTF per example, int subCount, then each sub-meaning in this same layout.
     */
    static XMeanCollection read(DataInputStream in) throws IOException {
        XMeanCollection c = new XMeanCollection();
        if (in.readByte() == 1) {
            c.number = in.readInt();
        }
        if (in.readByte() == 1) {
            c.value = in.readUTF();
        }
        int exampleCount = in.readInt();
        for (int i = 0; i < exampleCount; i++) {
            c.examples.add(new XExample(in.readUTF()));
        }
        int subCount = in.readInt();
        for (int i = 0; i < subCount; i++) {
            c.subMeans.add(read(in));
        }
        return c;
    }

    /** Null for a meaning that continues the numbering of the one before it. */
    public Integer getNumber() {
        return number;
    }

    public String getValue() {
        return value;
    }

    public List<XExample> getExamples() {
        return examples;
    }

    public List<XMeanCollection> getSubMeans() {
        return subMeans;
    }
}
