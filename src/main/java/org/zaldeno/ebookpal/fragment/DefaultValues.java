/*
 * Holds two public boxed defaults, an Integer and a Long, that callers may overwrite.
 */
package org.zaldeno.ebookpal.fragment;

public class DefaultValues {
    public Integer defaultInt = -4;
    public Long defaultLong = -8L;
}
