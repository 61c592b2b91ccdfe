/*
 * Checked throwable that only hands an optional message and cause to Throwable; since it extends
 * Throwable rather than Exception, catch (Exception) blocks never catch it.
 */
package org.zaldeno.evillage.adapter;

public class ImpException3 extends Throwable {
    public ImpException3(String s, Exception e) {
        super(s, e);
    }

    public ImpException3() {
        super();
    }

    public ImpException3(String s) {
        super(s);
    }

    public ImpException3(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ImpException3(Throwable throwable) {
        super(throwable);
    }
}
