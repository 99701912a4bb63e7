/*
 * A Volley error listener that keeps a Context and does nothing when a request fails.
 */
package com.app.rcn.handler;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class GeneralResponseErrorListener implements Response.ErrorListener
{

    private Context context;

    public GeneralResponseErrorListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
