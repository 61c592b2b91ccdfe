/*
 * Checked throwable that forwards message and cause to Throwable unchanged; because it does not
 * extend Exception, only a catch of Throwable or of this type stops it.
 */
package org.zaldeno.evillage.adapter;

public class InstallException extends Throwable {
    public InstallException(String s, Exception e) {
        super(s, e);
    }

    public InstallException() {
        super();
    }

    public InstallException(String s) {
        super(s);
    }

    public InstallException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public InstallException(Throwable throwable) {
        super(throwable);
    }
}
