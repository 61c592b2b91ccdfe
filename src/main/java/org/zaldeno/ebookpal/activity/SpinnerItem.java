/*
 * Pairs a spinner value with the label shown for it.
 */
package org.zaldeno.ebookpal.activity;

public class SpinnerItem
{
    public Object value;
    public String label;

    public SpinnerItem(Object value, String label) {
        this.value = value;
        this.label = label;
    }
}
