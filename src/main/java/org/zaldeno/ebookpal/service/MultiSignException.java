/*
 * Checked exception extending Throwable directly, with empty and message constructors.
 */
package org.zaldeno.ebookpal.service;

public class MultiSignException extends Throwable {
    public MultiSignException(){
        super();
    }
    public MultiSignException(String m){
        super(m);
    }
}
