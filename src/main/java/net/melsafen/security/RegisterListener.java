/*
 * Callback that Register invokes when a registration attempt ends, successful or not.
 */
package net.melsafen.security;

public interface RegisterListener {
	public void registrationOver();
}
