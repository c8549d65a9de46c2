/*
 * Holds a response's raw body bytes and headers and decodes the body to text using the charset
 * named in the headers. The body is null for the header-only results built from a 302.
 */
package de.zaltevel.fuplanner.tools.network;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class Result {
    private final byte[] body;
    private final Map<String, String> headers;

    Result(byte[] body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }

    /**
     * Returns null when there is no body. Otherwise it decodes with the Content-Type charset,
     * which HttpHeaderParser.parseCharset defaults to ISO-8859-1; an unsupported charset name
     * falls back to the platform default.
     */
    public String getParsed() {
        if (body == null) {
            return null;
        }
        try {
            return new String(body, HttpHeaderParser.parseCharset(headers));
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }

    public byte[] getBytes() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
