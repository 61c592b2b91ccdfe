/*
 * Unchecked exception type with no fields, constructors or methods of its own.
 */
package org.zaldeno.ebookpal.service;

public class CancelException extends RuntimeException{

}
