/*
 * Supplies the private file streams and device identity that Register uses.
 */
package net.melsafen.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public interface RegisterContext {
	public FileInputStream openFileInput(String name);

	public FileOutputStream openFileOutput(String name, int mode);

	public String getDeviceIdent();

}
