/*
 * Declares an empty interface with no methods, so implementing it adds no behavior.
 */
package org.zaldeno.evillage.social;

public interface SocialMarker {
}
