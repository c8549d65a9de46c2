package de.zaltevel.fuplanner.tools.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A HurlStack that can leave redirects to the caller, and that keeps every cookie: Volley hands on
 * only the last header of a name, so all Set-Cookie lines go into one Set-Cookie value, in the
 * server's order, each cookie ending in ';'. For example "a=1" and "b=2; Path=/" give
 * "a=1; b=2; Path=/;".
 */
public class BetterHurlStack extends HurlStack {
    private final boolean mFollowRedirects;
    /**
     * The connection of the request that runs on this thread, to read its headers in order.
     */
    private final ThreadLocal<HttpURLConnection> mConnection = new ThreadLocal<>();

    /**
     * @param followRedirects false hands a redirect with its headers to the caller.
     */
    public BetterHurlStack(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        connection.setInstanceFollowRedirects(mFollowRedirects);
        mConnection.set(connection);
        return connection;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        HttpResponse response = super.executeRequest(request, additionalHeaders);
        HttpURLConnection connection = mConnection.get();
        mConnection.remove();

        List<Header> headers = new ArrayList<>();
        for (Header header : response.getHeaders()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getName()))
                headers.add(header);
        }
        // The header map of a connection need not keep the order of lines with the same name, the
        // numbered fields do.
        StringBuilder cookies = new StringBuilder();
        String value;
        for (int i = 0; (value = connection.getHeaderField(i)) != null; i++) {
            if (!"Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i)))
                continue;
            value = value.trim();
            cookies.append(cookies.length() > 0 ? " " : "").append(value).append(value.endsWith(";") ? "" : ";");
        }
        if (cookies.length() == 0)
            return response;
        headers.add(new Header("Set-Cookie", cookies.toString()));
        return new HttpResponse(response.getStatusCode(), headers, response.getContentLength(), response.getContent());
    }
}
