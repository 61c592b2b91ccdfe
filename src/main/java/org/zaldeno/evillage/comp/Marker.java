/*
 * Declares no members, so it only tags the types that implement it.
 */
package org.zaldeno.evillage.comp;

public interface Marker {
}
