/*
 * Sends pending purchases, saved in SharedPreferences, to the API server as Volley POST requests:
 * a user upgrade or a gift count. A pending entry stays stored until the server answers with
 * status 1. Then its whole preferences file is cleared, so later calls have nothing to send.
 * Failures only show a toast. Both requests use a 30 second timeout and no retries.
 */
package com.app.rcn.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppPurchaseService {

  private static InAppPurchaseService instance;

  /**
   * The single instance is created on the first call and reused after that.
   */
  public static InAppPurchaseService getInstance() {
    if (instance == null) {
      instance = new InAppPurchaseService();
    }
    return instance;
  }

  /**
   * Sends only when "upgrade_user_type" is non-zero and "user_name" is stored. Example: type 2 is
   * posted as user_type "2" together with the phone number.
   */
  public void upgradeUserSyncedToAPIServer(final Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("upgrade_user", Context.MODE_PRIVATE);
    final int user_type = sharedPreferences.getInt("upgrade_user_type", 0);
    final String phoneNumber = sharedPreferences.getString("user_name", null);
    if (user_type != 0 && phoneNumber != null) {
      StringRequest postRequest =
          new StringRequest(Request.Method.POST, ServiceConstants.USER_UPGRADE,
              new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                  try {
                    JSONObject jObj = new JSONObject(response);
                    int status = jObj.getInt("status");
                    String message = jObj.getString("message");
                    // Status 1 clears the entire "upgrade_user" file. Any other status shows the
                    // server's message and keeps the pending upgrade for a later call.
                    if (status == 1) {
                      SharedPreferences sharedPreferences = context.getSharedPreferences("upgrade_user", Context.MODE_PRIVATE);
                      SharedPreferences.Editor editor = sharedPreferences.edit();
                      editor.clear();
                      editor.apply();
                    } else {
                      Utils.showToast(context, message);
                    }
                  } catch (Exception e) {
                    // Non-JSON replies or missing keys end here; the pending upgrade is kept.
                    Utils.showToast(context, context.getString(R.string.update_failed_try_again));
                  }
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  Utils.showToast(context, context.getString(R.string.some_problem_occured));
                }
              }) {
            @Override
            protected Map<String, String> getParams() {
              Map<String, String> params = new HashMap<String, String>();
              params.put("phonenumber", phoneNumber);
              params.put("user_type", "" + user_type);
              return params;
            }
          };
      // 30000 ms timeout with 0 retries, so the 1.0 backoff multiplier never applies.
      postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
      AppController.getInstance().addToRequestQueue(postRequest, "string_req");
    }
  }

  /**
   * Only the phone number is required. A missing gift value defaults to 0 and is posted as
   * gift_count "0".
   */
  public void buyGiftSyncedToAPI(final Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("buy_gift", Context.MODE_PRIVATE);
    final int giftValue = sharedPreferences.getInt("pref_buy_gift_new_value", 0);
    final String phoneNumber = sharedPreferences.getString("pref_buy_gift_user", null);

    if (phoneNumber == null) return;

    StringRequest postRequest =
        new StringRequest(Request.Method.POST, ServiceConstants.GIFT_ADD,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                try {
                  JSONObject jObj = new JSONObject(response);
                  int status = jObj.getInt("status");
                  // Status 1 confirms the update and clears the "buy_gift" file. Any other status,
                  // a parse error or a network error shows a toast and keeps the pending gift.
                  if (status == 1) {
                    Utils.showToast(context, context.getString(R.string.gift_value_updated));
                    SharedPreferences sharedPreferences = context.getSharedPreferences("buy_gift", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    editor.apply();
                  } else {
                    Utils.showToast(context, context.getString(R.string.update_failed_try_again));
                  }
                } catch (Exception e) {
                  Utils.showToast(context, context.getString(R.string.update_failed_try_again));
                }
              }

            }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Utils.showToast(context, context.getString(R.string.some_problem_occured));
          }
        }) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("phonenumber", phoneNumber);
            params.put("gift_count", "" + giftValue);
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
    AppController.getInstance().addToRequestQueue(postRequest, "string_req");


  }

}
