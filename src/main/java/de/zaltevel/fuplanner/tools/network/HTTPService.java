/*
 * A client-side front for HTTPNetwork that binds the service on demand, queues actions on a
 * NewAsyncQueue and unbinds when no request is pending. Each public call runs connect() before
 * queuing its action. connect binds if needed, puts a placeholder in the queue while a bind is
 * pending, and raises the pending count that disconnect() lowers. onServiceConnected replays every
 * locally stored listener onto the service and calls next() for the placeholder. Each queued
 * action then calls next() itself. The listener maps are kept here so registrations carry over to
 * each new binding.
 */
package de.zaltevel.fuplanner.tools.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.zaltevel.fuplanner.tools.EventListener;
import de.zaltevel.fuplanner.tools.NewAsyncQueue;
import de.zaltevel.fuplanner.tools.logging.Logger;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPService {
    private final Context mContext;
    private NewAsyncQueue mQueue = new NewAsyncQueue();
    protected final Logger log = new Logger(this);
    private HTTPNetwork mService;
    /**
     * Counts connect calls not yet matched by disconnect; the service is unbound only when this
     * reaches 0.
     */
    private int mRequestCount = 0;
    /**
     * Local copies of the registered listeners, replayed onto the service each time it connects.
     */
    private final HashMap<String, EventListener.EventFunction<VolleyError>> errorListeners = new HashMap<>();
    private final HashMap<String, EventListener.EventFunction<Result>> successListeners = new HashMap<>();
    private CountDownTimer mDisconnectTimer = null;
    private boolean mBound = false;
    /**
     * True from the bind request until onServiceConnected, so connect queues only one placeholder
     * per pending bind.
     */
    private boolean mWaitForBound = false;
    private ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HTTPNetwork.LocalBinder binder = (HTTPNetwork.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // Replaying here restores the listeners after an unbind and rebind, when the service
            // instance may be new.
            for (String key : errorListeners.keySet()) {
                mService.addErrorListener(key, errorListeners.get(key));
            }
            for (String key : successListeners.keySet()) {
                mService.addSuccessListener(key, successListeners.get(key));
            }

            // Advances past the placeholder that connect queued, so queued actions can proceed.
            if (mWaitForBound) {
                mWaitForBound = false;
                mQueue.next();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the binding state so the next connect binds again.
            mBound = false;
            mService = null;
        }
    };

    public HTTPService(Context context) {
        this.mContext = context;
    }

    /**
     * Stores the listener locally, then queues its registration on the service; the action
     * advances the queue and releases the count taken by connect.
     */
    public void addErrorListener(String key, EventListener.EventFunction<VolleyError> function) {
        errorListeners.put(key, function);
        connect();
        mQueue.add(() -> {
            mService.addErrorListener(key, function);
            mQueue.next();
            disconnect();
        });
    }
    public void removeErrorListener(String key) {
        errorListeners.remove(key);
        connect();
        mQueue.add(() -> {
            mService.removeErrorListener(key);
            mQueue.next();
            disconnect();
        });
    }
    public void addSuccessListener(String key, EventListener.EventFunction<Result> function) {
        successListeners.put(key, function);
        connect();
        mQueue.add(() -> {
            mService.addSuccessListener(key, function);
            mQueue.next();
            disconnect();
        });
    }
    public void removeSuccessListener(String key) {
        successListeners.remove(key);
        connect();
        mQueue.add(() -> {
            mService.removeSuccessListener(key);
            mQueue.next();
            disconnect();
        });
    }


    /**
     * disconnect runs only after the response or error listener returns, so the binding is held
     * until the reply arrives; the next() right after dispatch lets the queue move on without
     * waiting.
     */
    protected void head(final String url, final HashMap<String, String> cookies, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        connect();
        mQueue.add(() -> {
            mService.head(url, cookies, result -> {
                listener.onResponse(result);
                disconnect();
            }, error -> {
                errorListener.onErrorResponse(error);
                disconnect();
            });
            mQueue.next();
        });
    }
    protected void get(final String url, final HashMap<String, String> cookies, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        connect();
        mQueue.add(() -> {
            mService.get(url, cookies, result -> {
                listener.onResponse(result);
                disconnect();
            }, error -> {
                errorListener.onErrorResponse(error);
                disconnect();
            });
            mQueue.next();
        });
    }
    protected void post(final String url, final HashMap<String, String> cookies, final HashMap<String, String> postMap, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        connect();
        mQueue.add(() -> {
            mService.post(url, cookies, postMap, result -> {
                listener.onResponse(result);
                disconnect();
            }, error -> {
                errorListener.onErrorResponse(error);
                disconnect();
            });
            mQueue.next();
        });
    }

    /**
     * Binds only when not bound. Example: three calls before the service connects queue one
     * placeholder and raise the count to 3.
     */
    private void connect() {
        if (!mBound) {
            Intent intent = new Intent(getContext(), HTTPNetwork.class);
            getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            if(!mWaitForBound) {
                mQueue.add(() -> {
                    //dummy that waits for service bound to proceed executing requests
                });
            }
            mWaitForBound = true;
        }

        if (mDisconnectTimer != null) {
            mDisconnectTimer.cancel();
            mDisconnectTimer = null;
        }

        mRequestCount++;
    }

    /**
     * Example: with a count of 2, the first response leaves 1 and only the second unbinds.
     * mService is cleared at once, so any later action needs a new connect first.
     */
    private void disconnect() {
        mRequestCount--;
        if (mDisconnectTimer == null && mBound && mRequestCount == 0) {
            mBound = false;
            mService = null;
            getContext().unbindService(mConnection);
        }
    }


    /**
     * The field is used unescaped in a regex, the name must start the string or follow ';' or a
     * space, and the value must end with ';'. For example, "a=1; b=2;" with field b gives "2".
     */
    protected String getCookie(String cookies, String field) throws NoSuchFieldException {
        Pattern pattern;
        Matcher matcher;

        // The lookbehind allows a match only at the start or after ';' or whitespace, so field
        // "id" does not match inside "sid=5;".
        pattern = Pattern.compile("(?<![^;\\s])" + field + "=([^;]+);");
        matcher = pattern.matcher(cookies);

        if(matcher.find())
            return matcher.group(1);

        // On a miss, both the field and the whole cookie string are logged at error level before
        // NoSuchFieldException is thrown.
        log.e("GETcookie failed", field);
        log.e("GETcookie failed", cookies);
        throw new NoSuchFieldException();
    }

    /**
     * Looks up each field in turn; the first missing field throws, so no partial map is returned.
     */
    protected HashMap<String,String> getCookie(String cookies, String[] fields) throws NoSuchFieldException {
        HashMap<String,String> fieldMap =new HashMap<>();

        for(String field : fields) {
            fieldMap.put(field, getCookie(cookies, field));
        }

        return fieldMap;
    }

    protected Context getContext() {
        return mContext;
    }

}
