/*
 * Callback pair for a web call: success gets the result text, failure an error object.
 */
package com.app.rcn.handler;

public interface WebServiceListener {
    public void success(String result);

    public void failure(Object error);
}
