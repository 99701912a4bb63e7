/*
 * Receives either an HTTP response or an error text, each tagged with an int api code.
 */
package com.app.rcn.handler;

public interface AsyncTaskListener {
    void onHttpResponse(String output, int api);

    void onError(String errormsg, int api);
}
