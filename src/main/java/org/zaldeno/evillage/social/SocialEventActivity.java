/*
 * Keeps one static list of file listeners that all subclasses share, guarded by synchronizing on
 * that list. Subclasses call notifyFileListeners or notifyStreamListeners to pass a file or stream
 * to each registered listener in the order it was added. Destroying any instance clears the whole
 * list, so listeners must register again before the next activity.
 */
package org.zaldeno.evillage.social;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class SocialEventActivity extends AppCompatActivity {

    protected static final List<SocialFileListener> listeners = new ArrayList<SocialFileListener>();

    public static void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public static void addListener(SocialFileListener fileListener) {
        synchronized (listeners) {
            listeners.add(fileListener);
        }
    }

    protected static void notifyFileListeners(File file) {
        synchronized (listeners) {
            for (SocialFileListener listener : listeners) {
                listener.onFileReady(file);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearListeners();
    }

    protected static void notifyStreamListeners(InputStream stream) {
        synchronized (listeners) {
            for (SocialFileListener listener : listeners) {
                listener.onStreamReady(stream);
            }
        }
    }
}
