/*
 * Switchable backed by the public enabled field, off by default; setState changes nothing.
 */
package org.zaldeno.ebookpal.util;

public class SimpleSwitch implements Switchable{
	public boolean enabled=false;//default
	@Override
	public boolean isOn() {
		return enabled;
	}

	@Override
	public void setState(int state) {
		
	}

}
