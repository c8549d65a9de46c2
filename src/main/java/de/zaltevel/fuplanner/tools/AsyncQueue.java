/*
 * Serialises asynchronous jobs within each named queue. The first job added to an idle queue runs
 * at once, and later ones wait in FIFO order. Each job has to end by calling next, usually through
 * a callback wrapped by check, or its queue stays marked as running and later jobs never start.
 * Queues with different names run independently of each other.
 */
package de.zaltevel.fuplanner.tools;

import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.util.HashMap;
import java.util.LinkedList;

public class AsyncQueue {

    /**
     * Pending jobs per queue name, with each list created lazily by getQueue.
     */
    private final HashMap<String, LinkedList<AsyncQueueCallback>> mQueues = new HashMap<>();
    /**
     * A name that is absent here counts as idle.
     */
    private final HashMap<String, Boolean> mIsRunning = new HashMap<>();

    public void add(String queue, AsyncQueueCallback func) {
        if(isRunning(queue)) {
            getQueue(queue).addLast(func);
        }else{
            setRunning(queue, true);
            func.run();
        }
    }

    /**
     * Starts the oldest waiting job, or marks the queue idle when none is left, so that the next
     * add runs immediately.
     */
    public void next(String queue) {
        AsyncQueueCallback next = getQueue(queue).pollFirst();
        if(next == null) {
            setRunning(queue, false);
        }else{
            next.run();
        }
    }

    /**
     * Wraps the callback so that the queue advances only after the caller's own callback has
     * returned.
     */
    public NetworkErrorCallback check(String queue, NetworkErrorCallback callback) {
        return err -> {
            callback.onError(err);
            next(queue);
        };
    }
    public <T> NetworkCallback<T> check(String queue, NetworkCallback<T> callback) {
        return res -> {
            callback.onResponse(res);
            next(queue);
        };
    }


    private boolean isRunning(String queue) {
        // The containsKey check avoids unboxing a null Boolean for a queue name that has never
        // been used.
        return mIsRunning.containsKey(queue) && mIsRunning.get(queue);
    }
    private void setRunning(String queue, boolean running) {
        mIsRunning.put(queue, running);
    }
    private LinkedList<AsyncQueueCallback> getQueue(String queue) {
        if(mQueues.get(queue) == null)
            mQueues.put(queue, new LinkedList<>());
        return mQueues.get(queue);
    }

    public interface AsyncQueueCallback {
        void run();
    }
}
