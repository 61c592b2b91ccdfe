package org.talroro.play;

/**
 * Declares an empty interface with no methods for implementers to supply.
 */
public interface PlayListObserver {
}
