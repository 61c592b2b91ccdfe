package org.zaldeno.ebookpal.util;

/**
 * Progress of a long task, in percent, and a way for the caller to stop it between steps.
 */
public interface ProgressCallback {

	void onProgress(int progress);

	boolean isCancelled();
}
