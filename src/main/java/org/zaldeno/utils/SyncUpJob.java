/*
 * A deprecated WorkManager worker with the same shape as SyncSimpleDataUpJob. startWork builds a
 * SyncThread from the input data, does not run it, and returns a future that is already finished
 * with a null result. That future never notifies the listeners added to it and cannot be
 * cancelled.
 */
package org.zaldeno.utils;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@Deprecated
public class SyncUpJob extends ListenableWorker {

    public SyncUpJob(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Data extras = getInputData();
        // The thread is created but never started; this job does no work.
        new SyncThread(extras);
        // isDone reports true while isCancelled and cancel report false, and neither get overload
        // ever waits or throws; each returns null.
        return new ListenableFuture<ListenableWorker.Result>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {

            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ListenableWorker.Result get() {
                return null;
            }

            @Override
            public ListenableWorker.Result get(long timeout, TimeUnit unit) {
                return null;
            }
        };
    }

    /**
     * Neither member does anything: the constructor drops the passed Data and run is empty.
     */
    private class SyncThread extends Thread {
        public SyncThread(Data extras) {

        }

        @Override
        public void run() {
        }
    }
}
