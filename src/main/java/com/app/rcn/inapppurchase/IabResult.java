package com.app.rcn.inapppurchase;

/**
 * The result of an in-app billing operation: the billing response code and a message describing
 * it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = "response: " + response;
        } else {
            mMessage = message + " (response: " + response + ")";
        }
    }

    public String getMessage() {
        return mMessage;
    }
}
