/*
 * One-method callback that receives an int progress value.
 */
package org.zaldeno.evillage.comp;

public interface ProgressListener {

    void onProgress(int progress);

}
