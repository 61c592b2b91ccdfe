/*
 * Declares an empty public class that has no fields or methods.
 */
package org.zaldeno.ebookpal.dal.catalog;

public class EmptyCatalogStubB {
}
