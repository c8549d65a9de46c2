/*
 * A Volley request whose parsed result is a Result holding the raw body bytes and headers. The
 * success listener is kept here because the base Request holds only the error listener. The retry
 * policy gives 15 seconds for the first attempt and allows one retry; a backoff multiplier of 1
 * doubles the timeout to 30 seconds for that retry.
 */
package de.zaltevel.fuplanner.tools.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

class HttpRequest extends Request<Result> {
    private final Response.Listener<Result> mListener;
    private static final int MY_SOCKET_TIMEOUT_MS = 15000;

    public HttpRequest(int method, String url, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f));
    }

    @Override
    protected Response<Result> parseNetworkResponse(NetworkResponse response) {
        // The cache entry is derived from the response headers by HttpHeaderParser.
        return Response.success(new Result(response.data, response.headers), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Result response) {
        mListener.onResponse(response);
    }

}
