/*
 * A bound Android service that sends HTTP HEAD, GET and POST requests through one Volley queue,
 * created in onCreate and stopped in onDestroy. Each request is an anonymous HttpRequest that adds
 * a Cookie header from the caller's map; POST also sends a form-encoded body. Errors are
 * normalised before delivery: no response becomes 408 for a timeout or 500 otherwise, and a 302 is
 * turned into a success that carries only the headers. Every outcome goes first to the keyed
 * global listeners and then to the request's own listener. Clients in the same process reach the
 * instance through LocalBinder.
 */
package de.zaltevel.fuplanner.tools.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import de.zaltevel.fuplanner.tools.EventListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HTTPNetwork extends Service {
    protected final Logger log = new Logger(this);
    private RequestQueue requestQueue;
    /**
     * Keyed listener sets that see the errors and successes of every request, on top of each
     * request's own listeners; add and remove work by key.
     */
    private final EventListener<VolleyError> errorResponseListener = new EventListener<>();
    private final EventListener<Result> successResponseListener = new EventListener<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // The queue exists only after onCreate, so no request may be sent before the service has
        // been created.
        requestQueue = Volley.newRequestQueue(getApplicationContext(), new BetterHurlStack(false));
    }

    @Override
    public void onDestroy() {
        // Stops the queue's dispatcher threads before the service is torn down.
        requestQueue.stop();
        super.onDestroy();
    }
    public void addErrorListener(String key, EventListener.EventFunction<VolleyError> function) {
        errorResponseListener.add(key, function);
    }
    public void removeErrorListener(String key) {
        errorResponseListener.remove(key);
    }
    public void addSuccessListener(String key, EventListener.EventFunction<Result> function) {
        successResponseListener.add(key, function);
    }
    public void removeSuccessListener(String key) {
        successResponseListener.remove(key);
    }

    protected void head(final String url, final HashMap<String, String> cookies, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        get(url, cookies, listener, errorListener, true);
    }
    protected void get(final String url, final HashMap<String, String> cookies, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        get(url, cookies, listener, errorListener, false);
    }
    /**
     * HEAD and GET share this builder; headRequest only chooses the Volley method.
     */
    private void get(final String url, final HashMap<String, String> cookies, Response.Listener<Result> listener, Response.ErrorListener errorListener, boolean headRequest) {
        int method = headRequest ? Request.Method.HEAD : Request.Method.GET;
        HttpRequest request = new HttpRequest(method, url, listener, errorListener) {

            // Four cases: a null error becomes a synthetic 500. An error with no networkResponse
            // becomes 408 for a TimeoutError and 500 otherwise, keeping the measured network time.
            // Status 302 is routed to deliverResponse with a null body and the response headers.
            // Any other error passes through unchanged.
            @Override
            public void deliverError(VolleyError error) {
                if (error == null) {
                    deliver(new VolleyError(new NetworkResponse(500, null, true, 0, null)));
                } else if (error.networkResponse == null) {
                    int statusCode = (error instanceof TimeoutError) ? 408 : 500;
                    deliver(new VolleyError(new NetworkResponse(statusCode, null, true, error.getNetworkTimeMs(), null)));
                } else if (error.networkResponse.statusCode == 302){
                    deliverResponse(new Result(null, error.networkResponse.headers));
                } else {
                    deliver(error);
                }
            }

            @Override
            protected void deliverResponse(Result response) {
                // The global success listeners fire before the request's own listener.
                successResponseListener.emit(response);
                super.deliverResponse(response);
            }

            private void deliver(VolleyError error) {
                // The global error listeners fire before super.deliverError hands the error to the
                // request's ErrorListener.
                errorResponseListener.emit(error);
                super.deliverError(error);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The base headers are copied into a new HashMap before Cookie is added, so the
                // map returned by super.getHeaders is not changed; a null or empty cookie map
                // returns it untouched.
                Map<String, String> headers = super.getHeaders();

                if (cookies != null && !cookies.isEmpty()) {
                    if (headers == null) {
                        headers = new HashMap<>();
                    } else {
                        headers = new HashMap<>(headers);
                    }

                    // Builds "k1=v1;k2=v2", cutting off the last ';'. An empty map sends no
                    // Cookie header.
                    StringBuilder sbCookies = new StringBuilder();
                    for (String key: cookies.keySet()) {
                        sbCookies.append(key).append("=").append(cookies.get(key)).append(";");
                    }
                    String sbCookieString = sbCookies.substring(0, sbCookies.length() - 1);

                    headers.put("Cookie", sbCookieString);
                }

                return headers;
            }
        };

        // The request runs on Volley's threads, and its listeners are invoked later through
        // Volley's delivery.
        requestQueue.add(request);
    }

    /**
     * Builds a POST with a form-encoded body taken from the body map; cookie headers and error
     * mapping work as in the GET builder.
     */
    protected void post(final String url, final HashMap<String, String> cookies, final HashMap<String, String> body, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        HttpRequest request = new HttpRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            public byte[] getBody() {
                // A null map sends no body; an empty map gives an empty byte array.
                if (body == null) {
                    return null;
                }
                StringBuilder encodedParams = new StringBuilder();
                // Keys and values are URL-encoded as UTF-8 and joined with '&' in map iteration
                // order, e.g. {"a b":"1&2"} becomes "a+b=1%262".
                for (Map.Entry<String, String> entry: body.entrySet()) {
                    if (encodedParams.length() > 0) {
                        encodedParams.append('&');
                    }
                    try {
                        encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        encodedParams.append('=');
                        encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException ignored) {}
                }
                String bodyStr = encodedParams.toString();
                try {
                    return bodyStr.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }

            // Same four-way mapping as for GET: a null error gives 500, a missing response gives
            // 408 or 500, and 302 becomes a header-only success.
            @Override
            public void deliverError(VolleyError error) {
                if (error == null) {
                    deliver(new VolleyError(new NetworkResponse(500, null, true, 0, null)));
                } else if (error.networkResponse == null) {
                    int statusCode = (error instanceof TimeoutError) ? 408 : 500;
                    deliver(new VolleyError(new NetworkResponse(statusCode, null, true, error.getNetworkTimeMs(), null)));
                } else if (error.networkResponse.statusCode == 302){ //Status 302 is delivered as a result carrying the response headers
                    deliverResponse(new Result(null, error.networkResponse.headers));
                } else {
                    deliver(error);
                }
            }

            private void deliver(VolleyError error) {
                errorResponseListener.emit(error);
                super.deliverError(error);
            }

            @Override
            protected void deliverResponse(Result response) {
                successResponseListener.emit(response);
                super.deliverResponse(response);
            }

            // Same Cookie header construction as for GET.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (cookies != null && !cookies.isEmpty()) {
                    if (headers == null) {
                        headers = new HashMap<>();
                    } else {
                        headers = new HashMap<>(headers);
                    }

                    StringBuilder sbCookies = new StringBuilder();
                    for (String key: cookies.keySet()) {
                        sbCookies.append(key).append("=").append(cookies.get(key)).append(";");
                    }
                    String sbCookieString = sbCookies.substring(0, sbCookies.length() - 1);

                    headers.put("Cookie", sbCookieString);

                }

                return headers;
            }
        };

        requestQueue.add(request);
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * An in-process binder: getService returns this service object itself, so bound clients call
     * its methods directly.
     */
    public class LocalBinder extends Binder {
        public HTTPNetwork getService() {
            return HTTPNetwork.this;
        }
    }


}
