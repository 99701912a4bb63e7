/*
 * Fetches a URL through Volley and hands the raw response body to a listener as a byte array.
 * Volley calls parseNetworkResponse on its worker thread, then passes the parsed bytes to
 * deliverResponse. Failures go to the error listener given to the constructor.
 */
package com.app.rcn.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A Volley request whose response is the raw body bytes, e.g. an image file.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes pass through unchanged. The cache entry is built from the response
        // headers, so Volley's disk cache follows the server's caching headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
