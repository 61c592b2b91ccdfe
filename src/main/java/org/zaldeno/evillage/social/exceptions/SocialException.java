/*
 * Checked exception that carries only an integer error code, set at construction.
 */
package org.zaldeno.evillage.social.exceptions;

public class SocialException extends Exception {
    public int errorCode;

    public SocialException(int errorCode) {
        this.errorCode = errorCode;
    }
}
