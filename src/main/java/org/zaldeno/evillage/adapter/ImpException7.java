/*
 * Checked Throwable subclass whose constructors pass message and cause straight to Throwable; it
 * is not an Exception, so catch (Exception) does not catch it.
 */
package org.zaldeno.evillage.adapter;

public class ImpException7 extends Throwable {
    public ImpException7(String s, Exception e) {
        super(s, e);
    }

    public ImpException7() {
        super();
    }

    public ImpException7(String s) {
        super(s);
    }

    public ImpException7(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ImpException7(Throwable throwable) {
        super(throwable);
    }
}
