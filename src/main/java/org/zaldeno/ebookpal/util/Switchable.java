/*
 * Contract for an on/off feature: isOn queries it, and setState takes an int state.
 */
package org.zaldeno.ebookpal.util;

public interface Switchable { 
	boolean isOn();
	void setState(int state);
}
