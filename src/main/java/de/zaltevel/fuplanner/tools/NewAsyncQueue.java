/*
 * Single-queue form of the same job sequencing. The first job added while the queue is idle runs
 * immediately, and later jobs wait in FIFO order. Each job has to call next, directly or through a
 * callback wrapped by check, to start the following one; if it never does, every later job waits
 * forever.
 */
package de.zaltevel.fuplanner.tools;

import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.util.LinkedList;

public class NewAsyncQueue {

    private final LinkedList<AsyncQueueCallback> mQueue = new LinkedList<>();
    private boolean mIsRunning = false;

    public void add(AsyncQueueCallback func) {
        if(isRunning()) {
            getQueue().addLast(func);
        }else{
            setRunning(true);
            func.run();
        }
    }

    /**
     * The next job runs inside this call, so a chain of jobs that finish synchronously nests
     * deeper on the stack with each job.
     */
    public void next() {
        AsyncQueueCallback next = getQueue().pollFirst();
        if(next == null) {
            setRunning(false);
        }else{
            next.run();
        }
    }

    public NetworkErrorCallback check(NetworkErrorCallback callback) {
        // The caller's callback runs before the queue advances, so it sees its own result before
        // the next job starts.
        return err -> {
            callback.onError(err);
            next();
        };
    }
    public <T> NetworkCallback<T> check(NetworkCallback<T> callback) {
        return res -> {
            callback.onResponse(res);
            next();
        };
    }


    private boolean isRunning() {
        return mIsRunning;
    }
    private void setRunning(boolean running) {
        mIsRunning = running;
    }
    private LinkedList<AsyncQueueCallback> getQueue() {
        return mQueue;
    }

    public interface AsyncQueueCallback {
        void run();
    }
}
