/*
 * Unchecked exception that carries only a message, which it passes straight to RuntimeException.
 */
package org.zaldeno.ebookpal.dal.catalog;

public class IllegalLocaleForDBException extends RuntimeException {
    public IllegalLocaleForDBException(String s) {
        super(s);
    }
}
