package com.app.rcn.handler;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.rcn.R;
import com.app.rcn.network.services.ServiceProvider;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Handles the calls to all server apis.
 */
public class APIHandler {

    /**
     * The single instance handed out by shared(); it stays null until the first shared() call, and
     * the static methods of the class never read it.
     */
    private static APIHandler singleton;

    /**
     * Private so that other classes cannot create instances and must go through shared().
     */
    private APIHandler() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * handler holds no per-request state, so the instance only serves as a way to reach the
     * instance methods; all request data travels in the arguments and the listener.
     */
    public static APIHandler shared() {
        if (singleton == null) {
            singleton = new APIHandler();
        }
        return singleton;
    }

    /**
     * Api call to ravn server to create and account for provided phone number and name
     *
     * @param context    Context
     * @param phone      String phone  number string
     * @param userName   String User name string
     * @param apiListner Serivce handler
     */
    public void registerInRavn(final Context context, final String phone, final String userName, final APIListener apiListner) {
        // Offline guard used by this and the other calls: the Toast tells the user and the
        // listener receives the same localized text, then the method returns before any request is
        // built, so no callback from Volley follows for this call.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST to the registration endpoint; the anonymous subclass below supplies the form
        // fields, and the two listeners receive the parsed outcome or the transport error.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.REGISTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getString coerces a numeric status, so both {"status":1} and {"status":"1"}
                    // reach the success branch; a body without status throws JSONException, which
                    // lands in the catch below and turns into failure.
                    if (jsonResponse.getString("status").equalsIgnoreCase("1")) {

                        // Preferences are written before the listener runs, and apply() updates
                        // the in-memory values at once (disk write happens later), so a success
                        // handler that reads ravn_jid or ravn_jid_alias already sees the new phone
                        // and name.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putString("ravn_jid", phone)
                                .putString("ravn_jid_alias", userName).apply();

                        // The success payload is an empty string; the useful results are the
                        // stored preference values.
                        apiListner.success("");

                    } else {
                        // Here failure receives the whole JSONObject rather than a message string,
                        // so the listener's failure handler must accept an arbitrary Object and
                        // inspect it.
                        apiListner.failure(jsonResponse);
                    }

                } catch (Exception ex) {
                    // Catches parse errors and also any exception thrown by the listener's own
                    // success or failure code, which then gets a failure call with the exception
                    // message; that message may be null.
                    Utils.reportException(ex);
                    apiListner.failure(ex.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley routes timeouts, connection errors and non-2xx HTTP statuses here; for
                // HTTP errors the VolleyError often carries no message, so the listener can
                // receive null.
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it encodes the form body at send time, so the
                // captured final arguments phone and userName become the phonenumber and name
                // fields.
                Map<String, String> params = new HashMap<>();
                params.put("phonenumber", phone);
                params.put("name", userName);
                return params;
            }

        };
        // DefaultRetryPolicy(timeout, maxRetries, backoff): 30000 ms timeout and 0 retries means
        // one attempt only; if no response arrives within 30 s the error listener receives a
        // timeout error. The backoff multiplier 1f would only grow the timeout on a retry, so with
        // 0 retries it has no effect.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        // The policy must be set before the request is queued, because the dispatcher reads it
        // when the request runs.
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to confirm code sent to new register phone number. After confirmation user login credential and other detail will get from server
     *
     * @param context             Context
     * @param phoneNumber         String phone number string
     * @param confirmationMessage String confirmation string
     * @param apiListner          Service handler
     */
    public void confirmSMS(final Context context, final String phoneNumber, final String confirmationMessage, final APIListener<String> apiListner) {

        // Same offline guard as registerInRavn; the listener is typed APIListener<String> here,
        // and the failure payload is the localized network string.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST to the pin-code verification endpoint; on success it stores the login credentials
        // the server returns.
        StringRequest verifyCodeRequest = new StringRequest(Request.Method.POST, ServiceConstants.VERIFY_PIN_CODE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Both status and msg are read before the branch, so a reply missing msg fails
                    // through the catch even when status is 1.
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.getString("status");
                    String message = jsonObj.getString("msg");
                    if (status.equalsIgnoreCase("1")) {

                        // All field reads happen before the editor is opened, so if any of them
                        // throws, no preference is written and the user's earlier stored values
                        // stay intact.
                        String password = jsonObj.getString("password");
                        String user_name = jsonObj.getString("name");
                        // Required fields; a missing one fails the confirmation
                        jsonObj.getString("email");
                        String registrationDate = jsonObj.getString("created_time");
                        jsonObj.getString("user_type");
                        jsonObj.getString("is_user_verified");

                        // Stores four keys; ravn_jid is the one later read back by updateToken,
                        // addFriendViaApi and removeRosterApi, so changing this key name would
                        // break those calls. The date key is written with this exact spelling and
                        // readers must use the same string.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putString("ravn_jid", phoneNumber)
                                .putString("ravn_password", password)
                                .putString("ravn_jid_alias", user_name)
                                .putString("ravn_user_registrarion_date", registrationDate).apply();

                        // Success and failure both pass the server's msg text, so the caller can
                        // show it directly.
                        apiListner.success(message);
                    } else {
                        apiListner.failure(message);
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here, so an exception thrown inside the
                    // listener's own callbacks is not turned into a failure call by this method.
                    Utils.reportException(e);
                    apiListner.failure(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is reported before the listener runs, so reporting happens even if the
                // listener throws.
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The phone number is trimmed before sending, e.g. " 5551234 " becomes "5551234";
                // the confirmation token is sent exactly as given.
                params.put("username", phoneNumber.trim());
                params.put("user_verification_token", confirmationMessage);
                return params;
            }
        };
        // No retry policy is set on this request, unlike most methods here, and it is queued under
        // its own tag instead of the shared string_req tag.
        AppController.getInstance().addToRequestQueue(verifyCodeRequest, "confirm_code_request");
    }

    /**
     * Api to resend code on provided phone number using ravn server
     *
     * @param context     Context
     * @param phoneNumber Sting phone number
     * @param username    String user name
     * @param apiListner  Service Handler
     */
    public void resendSMS(final Context context, final String phoneNumber, final String username, final APIListener<String> apiListner) {
        // Offline guard; the listener is typed APIListener<String>.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST carrying username and phonenumber form fields built in getParams below.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.REGISTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // has() is checked before getInt so a missing status does not throw; getInt
                    // also accepts a string "1". On status 1 the msg value is forwarded as the
                    // success payload.
                    if (jsonObject.has("status") && jsonObject.getInt("status") == 1) {
                        String userId = jsonObject.getString("msg");
                        apiListner.success(userId);
                    } else if (jsonObject.has("status") && jsonObject.getInt("status") == 0 && jsonObject.has("msg")) {
                        apiListner.failure("failure");
                    }
                } catch (Exception e) {
                    // Catches JSON errors and exceptions raised by the listener's success call;
                    // the listener then gets the exception message.
                    Utils.reportException(e);
                    apiListner.failure(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP errors are reported first, then forwarded as the error
                // message.
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The username and phone are sent as given, without trimming.
                params.put("username", username);
                params.put("phonenumber", phoneNumber);

                return params;
            }

        };
        // One attempt with a 30 s timeout, the same policy as registerInRavn.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Server Api for leave ravn.
     *
     * @param context     Context
     * @param phoneNumber String phone number
     * @param apiListner  Service handler
     */
    public void unregisterFromRavn(final Context context, final String phoneNumber, final APIListener apiListner) {

        // Offline guard for leaving the service; the listener gets the localized network message.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST to the leave endpoint with only the username field.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.LEAVE_RAVN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // status and msg are both required; a reply lacking either jumps to the catch
                    // block.
                    String status = object.getString("status");
                    String message = object.getString("msg");

                    // Status "1" (or numeric 1, via coercion) is success; any other status is
                    // passed on as failure with the server's msg.
                    if (status.equalsIgnoreCase("1")) {
                        apiListner.success(message);
                    } else {
                        apiListner.failure(message);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    // On a parse or listener error the listener receives the localized
                    // confirmation_message text rather than the exception message, so users see a
                    // translated string.
                    apiListner.failure(context.getResources().getString(R.string.confirmation_message));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                // Network and HTTP errors are also mapped to the same localized
                // confirmation_message text.
                apiListner.failure(context.getResources().getString(R.string.confirmation_message));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The phone number is sent under the username field name.
                params.put("username", phoneNumber);
                return params;
            }

        };
        // Single 30 s attempt, same as the other queued requests.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Api to get currency from third party api using key
     *
     * @param context    Context
     * @param apiListner Service handler
     */
    public void getWorldCurrency(final Context context, final APIListener apiListner) {
        // Offline guard for the currency quote lookup.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // GET request with no body; the constant URL is used as is, so any key or query must
        // already be part of ServiceConstants.WORLD_CURRENCY.
        StringRequest strReq = new StringRequest(Request.Method.GET, ServiceConstants.WORLD_CURRENCY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonMainObj = new JSONObject(response);
                    // optString returns "" when quotes is absent, and returns the JSON text when
                    // quotes is an object, e.g. {"quotes":{"USDEUR":0.9}} yields the string
                    // {"USDEUR":0.9}; the caller must parse that text itself.
                    String quots = jsonMainObj.optString("quotes");
                    apiListner.success(quots);

                } catch (Exception exc) {
                    // Only a body that is not a JSON object reaches this catch, because optString
                    // itself never throws.
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Error messages from Volley are forwarded unchanged and may be null.
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to get transaction detail of account
     *
     * @param context    Context
     * @param url        String url of the transactions
     * @param apiListner Service Handler
     */
    public void getTransaction(final Context context, String url, final APIListener apiListner) {

        // Offline guard for the transaction listing.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // The caller supplies the full URL, so paging or account selection is encoded by the
        // caller, not here.
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonMainObj = new JSONObject(response);
                    // Expects a body shaped like {"_embedded":{"records":[...]}}; a missing
                    // _embedded object or records array throws and becomes a failure with the
                    // exception message.
                    JSONObject fetchJson = jsonMainObj.getJSONObject("_embedded");
                    JSONArray transactionArray = fetchJson.getJSONArray("records");

                    // The records array is re-serialized to JSON text, so an empty list arrives as
                    // "[]" through success, not as a failure.
                    apiListner.success(transactionArray.toString());

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });

        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to get friend detail by user id
     *
     * @param context    Context
     * @param userID     String User id
     * @param apiListner Service Handler
     */
    public void getFriendDetails(final Context context, final String userID, final APIListener apiListner) {
        // Offline guard for the friend detail lookup.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // The user id is appended directly to the USER_DETAIL base, e.g. base plus "42"; the
        // caller must pass an id that is already valid in a URL.
        StringRequest strReq = new StringRequest(Request.Method.GET, ServiceConstants.USER_DETAIL + userID, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonMainObj = new JSONObject(response);
                    // optString gives "" when the reply has no name, so success can deliver an
                    // empty string.
                    String nameAlias = jsonMainObj.optString("name");
                    apiListner.success(nameAlias);

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Api to fetch static groups.
     *
     * @param context    Context
     * @param userId     String User id
     * @param apiListner Service Handler
     */
    public void getStaticGroups(final Context context, String userId, final APIListener apiListner) {

        // Unlike most calls, the offline branch shows no Toast; only the listener hears about it,
        // so the caller decides whether to inform the user.
        if (!Utils.isNetworkAvailable(context)) {
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // GET of the public group list; the body is not parsed here.
        StringRequest strReq = new StringRequest(Request.Method.GET, ServiceConstants.GET_PUBLIC_GROUPS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw body goes to the debug log before the listener sees it.
                Utils.showDebugLog("Get Static groups response: " + response);

                try {
                    // The raw response text is passed through unchanged; the surrounding try only
                    // guards exceptions thrown by the listener itself, which then also gets a
                    // failure call.
                    apiListner.success(response);

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to check weather a group joined or not
     *
     * @param context    Context
     * @param publicKey  String public key
     * @param userId     String User id
     * @param apiListner Service handler
     */
    public void isGroupJoined(final Context context, String publicKey, String userId, final APIListener apiListner) {
        // Offline guard for the membership check.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }


        // Path segments are joined with slashes, e.g. publicKey "K1" and userId "u7" give
        // STATIC_GROUP_JOINED + "/K1/u7"; values are not encoded.
        String URL = ServiceConstants.STATIC_GROUP_JOINED + "/" + publicKey + "/" + userId;
        StringRequest strReq = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("Get Static groups joined response: " + response);
                try {

                    // The raw body is forwarded; interpreting whether the user joined is left to
                    // the listener.
                    apiListner.success(response);

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to join a group
     *
     * @param context       Context
     * @param groupId       String group id
     * @param participantId String participant id
     * @param apiListner    Service Listener
     */
    public void groupJoin(final Context context, final String groupId, final String participantId, final APIListener apiListner) {
        // Offline guard for joining a group.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }


        // POST to the join endpoint; the raw reply is forwarded without checking a status field.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.JOIN_GROUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("groups joined response: " + response);
                try {

                    apiListner.success(response);

                } catch (Exception ex) {
                    Utils.reportException(ex);
                    apiListner.failure(ex.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // group_id and participant_id come from the captured final arguments when Volley
                // builds the form body.
                params.put("group_id", groupId);
                params.put("participant_id", participantId);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to get details of xmpp user
     *
     * @param context    Context
     * @param jid        String jid
     * @param apiListner Service Handler
     */
    public void getUserDetails(Context context, String jid, final APIListener apiListner) {
        // Offline guard for the profile lookup.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // The profile URL is produced by Utils.userProfileUrl from the jid.
        StringRequest strReq = new StringRequest(Request.Method.GET, Utils.userProfileUrl(jid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonMainObj = new JSONObject(response);
                    // Only the phonenumber field is extracted; optString returns "" when it is
                    // missing, so success may carry an empty string.
                    String contactNo = jsonMainObj.optString("phonenumber");
                    apiListner.success(contactNo);

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for group call notification
     *
     * @param context    Context
     * @param roomId     String Room id
     * @param callMsg    String callMessage string
     * @param members    String members of the call
     * @param datajson   String Data in json
     * @param apiListner Service listener
     */
    public void groupCallNotificationApi(final Context context, String roomId, String callMsg, String members, String datajson, final APIListener apiListner) {
        // Offline guard for the group call notification.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // roomId and callMsg are substituted into the URL template as its first and second format
        // arguments, so the template must declare exactly those two placeholders in that order.
        String apiURL = String.format(ServiceConstants.START_GROUP_CALL_API, roomId, callMsg);
        StringRequest strReq = new StringRequest(Request.Method.POST, apiURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Volley only calls onResponse for 2xx replies, so any such reply is reported
                    // as the fixed string "Success" regardless of its body.
                    apiListner.success("Success");

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The JSON payload travels as the message form field and the member list as
                // members.
                params.put("message", datajson);
                params.put("members", members);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for call notification
     *
     * @param context    Context
     * @param msg        Sting call message
     * @param fromUserId String or fromuser id
     * @param datajson   String data json
     * @param apiListner Service listener
     */
    public void CallNotificationApi(final Context context, String msg, String fromUserId, String datajson, final APIListener apiListner) {
        // Offline guard for the one-to-one call notification.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // msg fills the first format argument of the URL template and fromUserId the second.
        String apiURL = String.format(ServiceConstants.START_CALL_API, msg, fromUserId);
        StringRequest strReq = new StringRequest(Request.Method.POST, apiURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // As with the group variant, any 2xx reply yields the fixed "Success" payload.
                    apiListner.success("Success");

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the JSON payload is sent in the body; the other values are already in the
                // URL.
                params.put("message", datajson);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Check ravn user name availability
     *
     * @param context    Context
     * @param URL        String url for check username  url
     * @param apiListner Service listener
     */
    public void getAvailUserName(final Context context, String URL, final APIListener apiListner) {
        // Offline guard for the username availability check.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // The caller builds the full query URL, including the name being checked.
        StringRequest strReq = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Here status "0" is the success case and every other value, including "1",
                    // goes to failure; both branches forward the raw response text, not just a
                    // message.
                    if (object.getString("status").equalsIgnoreCase("0")) {
                        apiListner.success(response);
                    } else {
                        apiListner.failure(response);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Api to post device token and login credentials to the ravn web api
     *
     * @param context       Context
     * @param deviceToken   String device token
     * @param userId        String User id
     * @param loginPassword String Login password
     * @param apiListner    Service Listener
     */
    public static void ravnWebApi(final Context context, final String deviceToken, final String userId, final String loginPassword, final APIListener apiListner) {
        // Static, so it can be called without shared(); offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST of the device token and login credentials as form fields.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.RAVN_WEB_API, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is only written to the debug log.
                Utils.showDebugLog("Ravn Web API response : " + response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are reported and then forwarded to the listener with the Volley message.
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Field names token, username and password are what the server reads; the password
                // is sent as given.
                params.put("token", deviceToken);
                params.put("username", userId);
                params.put("password", loginPassword);
                return params;
            }
        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Method for get balance of account
     *
     * @param context    Context
     * @param URL        String url for get balance
     * @param apiListner Service Listener
     */
    public void getCheckBalance(final Context context, String URL, final APIListener apiListner) {
        // Offline guard for the balance query.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        StringRequest strReq = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // JSONTokener.nextValue returns the first JSON value of the body: a
                    // JSONObject, a JSONArray, or a scalar such as a String, Number or Boolean. An
                    // empty body throws JSONException and goes to the catch.
                    Object json = new JSONTokener(response).nextValue();
                    // Objects and arrays count as success and are passed as parsed objects, not
                    // text; a scalar, e.g. a bare quoted string, goes to failure as that scalar
                    // value.
                    if (json instanceof JSONObject || json instanceof JSONArray) {
                        apiListner.success(json);
                    } else {
                        apiListner.failure(json);
                    }
                } catch (JSONException e) {
                    // Parse errors are reported and forwarded as the exception message.
                    Utils.reportException(e);
                    apiListner.failure(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);

        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Api for create a stellar account
     *
     * @param context    Context
     * @param userName   String user name
     * @param apiListner Service listener
     */
    public static void ravnCreateAccountApi(final Context context, final String userName, final APIListener apiListner) {
        // Static account-creation call; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST whose body is the JSON built in getBody below, not form fields.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.CREATE_ACCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("Ravn Web API response : " + response);
                try {

                    // TextUtils.isEmpty treats null and "" alike, so an empty body is reported as
                    // failure with that empty value; any non-empty text counts as success, without
                    // JSON parsing.
                    if (!TextUtils.isEmpty(response)) {
                        apiListner.success(response);

                    } else {
                        apiListner.failure(response);
                    }

                } catch (Exception exc) {
                    // Reached only when the listener itself throws, since nothing else in the try
                    // can fail.
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // JSONObject.quote adds the surrounding quotes and escapes special characters, so
                // userName alice gives {"userName":"alice"} and a name containing a quote stays
                // valid JSON.
                String requestBody = "{\"userName\":" + JSONObject.quote(userName) + "}";
                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // Overriding the content type tells the server the body is JSON; because getBody
                // is overridden, getParams is never consulted.
                return "application/json; charset=utf-8";
            }
        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for create a trust line between sender and receiver.Using public key of assest.
     *
     * @param context         Context
     * @param userName        String User name
     * @param assetCode       String asset code
     * @param issuerPublicKey String issuer public key
     * @param apiListner      Service listener
     */
    public static void ravnTrusTLineByIssuerKey(final Context context, final String userName, final String assetCode, final String issuerPublicKey, final APIListener apiListner) {
        // Static trust-line call keyed by issuer public key; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // PUT with a JSON body built in getBody.
        StringRequest strReq = new StringRequest(Request.Method.PUT, ServiceConstants.TRUSLINE_BY_ISSUER_KEY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("Ravn Web API response : " + response);

                try {
                    // Any non-empty body counts as success; the text is forwarded without parsing.
                    if (!TextUtils.isEmpty(response)) {
                        apiListner.success(response);

                    } else {
                        apiListner.failure(response);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Builds three quoted fields, e.g. userName "a", assetCode "X" and issuerPublicKey
                // "K" give {"userName":"a","assetCode":"X","issuerPublicKey":"K"}.
                String requestBody = "{\"userName\":" + JSONObject.quote(userName) + ",\"assetCode\":" + JSONObject.quote(assetCode) + ",\"issuerPublicKey\":" + JSONObject.quote(issuerPublicKey) + "}";
                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // Marks the body as JSON for the server.
                return "application/json; charset=utf-8";
            }
        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for create a trust line between two participant of ravn. using home domain.
     *
     * @param context    Context
     * @param username   String user name
     * @param assetCode  String asset code
     * @param homeDomain String home domain
     * @param apiListner Service listener
     */
    public static void ravnTrusTLineByHomeDomain(final Context context, final String username, final String assetCode, final String homeDomain, final APIListener apiListner) {
        // Static trust-line call keyed by home domain; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // PUT, but unlike the issuer-key variant this one sends form-encoded fields from getParams
        // rather than a JSON body.
        StringRequest strReq = new StringRequest(Request.Method.PUT, ServiceConstants.TRUSTLINE_BY_HOME_DOMAIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response is only written to the debug log.
                Utils.showDebugLog("Ravn Web API response : " + response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are reported and forwarded with the Volley message.
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The field names use camel case, matching the JSON keys of the issuer-key
                // variant.
                Map<String, String> params = new HashMap<>();
                params.put("userName", username);
                params.put("assetCode", assetCode);
                params.put("homeDomain", homeDomain);
                return params;
            }
        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);
        // Queued under the shared string_req tag like the other requests.
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for get Ravn credit.To pay-off amonut of asset issuer account.
     *
     * @param context    Context
     * @param username   String user name
     * @param apiListner Service listener
     */
    public static void ravnCreditPayoff(final Context context, final String username, final APIListener apiListner) {
        // Static credit payoff call; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // PUT with a single-field JSON body.
        StringRequest strReq = new StringRequest(Request.Method.PUT, ServiceConstants.PAYOFF_CREDIT_LOAN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("Ravn Web API response : " + response);

                try {
                    // Non-empty text is success and is forwarded raw; an empty body becomes
                    // failure.
                    if (!TextUtils.isEmpty(response)) {
                        apiListner.success(response);

                    } else {
                        apiListner.failure(response);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Same one-field JSON body shape as ravnCreateAccountApi, e.g.
                // {"userName":"alice"}.
                String requestBody = "{\"userName\":" + JSONObject.quote(username) + "}";
                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // JSON content type; getParams is not used by this request.
                return "application/json; charset=utf-8";
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for update device token after new registration id generated
     *
     * @param context      Context
     * @param deviceToken  String device token
     * @param android_udid String android UDDID
     * @param Listener     Service listener
     */
    public void updateToken(Context context, String deviceToken, String android_udid, APIListener Listener) {
        // Offline guard for the APIListener variant of the token update.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            Listener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // The stored user id is read once, when the request is built; it is null if no
        // registration or validation has stored ravn_jid yet.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);

        // POST of device identity and token; the response body is not examined.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.REGISTER_XMPP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any 2xx reply yields success with an empty string.
                Listener.success("");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Listener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userId);
                params.put("device_udid", android_udid);
                // device_type is sent as the fixed value "1".
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for update device token after new registration id generated
     *
     * @param context      Context
     * @param deviceToken  String device token
     * @param android_udid String android UDDID
     * @param Listener     Service listener
     */
    public void updateToken(Context context, String deviceToken, String android_udid, WebServiceListener Listener) {
        // Same request as the APIListener overload, but reports to a WebServiceListener; both
        // overloads must be changed together to keep them in step.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            Listener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // Read once at build time, as in the other overload; null before registration.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);

        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.REGISTER_XMPP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any 2xx reply yields an empty-string success.
                Listener.success("");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Listener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userId);
                params.put("device_udid", android_udid);
                // Fixed device_type value, identical to the other overload.
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to send the public key of user to server.
     *
     * @param context     Context
     * @param userId      String user id
     * @param publicKey   String public key
     * @param apiListener Service listener
     */
    public static void sendPublicKey(final Context context, String userId, String publicKey, final WebServiceListener apiListener) {
        // Static Retrofit call; offline branch informs only the listener, without a Toast.
        if (!Utils.isNetworkAvailable(context)) {
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // Retrofit's enqueue runs the call asynchronously and delivers to the callback below; the
        // raw Callback type is why the body must be cast to ResponseBody.
        ServiceProvider.getRavnService().sendPublicKey(publicKey, userId)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Only HTTP 200 counts as success; any other code, including other 2xx
                        // codes such as 201, goes to failure with the literal "failure".
                        if (response.code() == 200) {
                            try {
                                // ResponseBody.string() reads the whole body into memory and can
                                // be read only once.
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 replies lose their body and code; the listener only sees the
                            // literal "failure".
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        // Transport failures such as no route or timeout also produce the literal
                        // "failure".
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * Api to change the user name of user
     *
     * @param context     Context
     * @param phoneNumber String phone number of user
     * @param password    String user password
     * @param newUsername String new user name
     * @param apiListner  Service listener
     */
    public void changeUsername(final Context context, final String phoneNumber, final String password, final String newUsername, final APIListener apiListner) {
        // Offline guard for the username change.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST with phone, password and the new name.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.CHANGE_USERNAME, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // status and msg are both required before the branch.
                    String status = jsonObj.getString("status");
                    String message = jsonObj.getString("msg");
                    if (status.equalsIgnoreCase("1")) {
                        apiListner.success(message);
                    } else {
                        apiListner.failure(message);
                    }
                } catch (JSONException e) {
                    Utils.reportException(e);
                    // On a parse error the failure payload is the int resource id
                    // R.string.confirmation_message, not resolved text, so a handler must resolve
                    // it through resources before display.
                    apiListner.failure(R.string.confirmation_message);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors are forwarded without being reported, unlike the parse-error path.
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // phonenumber identifies the account and password authorizes the change; new_name
                // carries the replacement.
                params.put("phonenumber", phoneNumber);
                params.put("password", password);
                params.put("new_name", newUsername);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for turn on or off notification between ravn participant user.
     *
     * @param context    Context
     * @param jid        String
     * @param ravnMember Sting ravn member id
     * @param on_off     String string on_off = 0 means turn off. On_off = 1 means turn on.
     * @param apiListner Service handler
     */
    public void notificationUpdate(final Context context, final String jid, final String ravnMember, final String on_off, final APIListener apiListner) {
        // Offline guard for the notification toggle.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST that switches notifications for one member on or off.
        StringRequest notificationRequest = new StringRequest(Request.Method.POST, ServiceConstants.UPDATE_NOTIFICATION_SETTING, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.getString("status");
                    String message = jsonObj.getString("msg");
                    // Any status other than "1" returns early with failure, so success is reached
                    // only for status "1".
                    if (!status.equalsIgnoreCase("1")) {
                        apiListner.failure(message);
                        return;
                    }
                    apiListner.success(message);
                } catch (JSONException e) {
                    // Parse errors carry the exception message.
                    Utils.reportException(e);
                    apiListner.failure(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the own id is trimmed; the member id and on_off value are sent as given.
                params.put("phonenumber", jid.trim());
                params.put("notfn_phonenumber", ravnMember);
                params.put("on_off", on_off);
                return params;
            }
        };
        // No retry policy is set here and the request uses its own tag, so it runs with whatever
        // defaults the queue applies.
        AppController.getInstance().addToRequestQueue(notificationRequest, "update_notification_setting");
    }

    /**
     * Register s userin Ravn
     *
     * @param context             Context
     * @param language            String device language
     * @param phone               String phone number / user id
     * @param primaryPasscodeCode String primary pin code
     * @param apiListener         Service listener
     */
    public void registerInRavnV2(final Context context, final String language, final String phone, final String primaryPasscodeCode, final WebServiceListener apiListener) {
        // WebServiceListener variant of the version 2 registration; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST to the version 2 registration endpoint.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.REGISTER_V2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getInt accepts both 1 and "1"; a missing status throws and leads to failure.
                    if (jsonResponse.getInt("status") == 1) {
                        // Both reads occur before the editor is touched, so a missing password or
                        // created_time leaves existing preferences unchanged.
                        String password = jsonResponse.getString("password");
                        String registrationDate = jsonResponse.getString("created_time");

                        // The phone is stored both as ravn_jid and as the alias, and the entered
                        // passcode is kept locally as user_passcode.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putString("ravn_jid", phone)
                                .putString("ravn_password", password)
                                .putString("ravn_jid_alias", phone)
                                .putString("ravn_user_registrarion_date", registrationDate)
                                .putString("user_passcode", primaryPasscodeCode).apply();

                        apiListener.success("");

                    } else {
                        // msg is required only on the failure path; a failure reply lacking msg
                        // ends in the catch with the exception message instead.
                        String message = jsonResponse.getString("msg");
                        apiListener.failure(message);
                    }

                } catch (Exception ex) {
                    Utils.reportException(ex);
                    apiListener.failure(ex.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Three form fields: language, userid and primary_passcode.
                params.put("language", language);
                params.put("userid", phone);
                params.put("primary_passcode", primaryPasscodeCode);

                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Register s userin Ravn
     *
     * @param context             Context
     * @param language            String device language
     * @param phone               String phone number / user id
     * @param primaryPasscodeCode String primary pin code
     * @param apiListener         Service listener
     */

    public void registerInRavnV2(final Context context, final String language, final String phone, final String primaryPasscodeCode, final APIListener apiListener) {
        // APIListener overload of registerInRavnV2 with identical request and storage logic;
        // changes must be applied to both.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.REGISTER_V2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Same status test as the other overload.
                    if (jsonResponse.getInt("status") == 1) {
                        String password = jsonResponse.getString("password");
                        String registrationDate = jsonResponse.getString("created_time");

                        // Same five preference writes as the WebServiceListener overload.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putString("ravn_jid", phone)
                                .putString("ravn_password", password)
                                .putString("ravn_jid_alias", phone)
                                .putString("ravn_user_registrarion_date", registrationDate)
                                .putString("user_passcode", primaryPasscodeCode).apply();

                        // Empty-string success; results live in the stored preferences.
                        apiListener.success("");

                    } else {
                        // Failure message comes from msg.
                        String message = jsonResponse.getString("msg");
                        apiListener.failure(message);
                    }

                } catch (Exception ex) {
                    Utils.reportException(ex);
                    apiListener.failure(ex.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Same form fields as the other overload.
                Map<String, String> params = new HashMap<>();
                params.put("language", language);
                params.put("userid", phone);
                params.put("primary_passcode", primaryPasscodeCode);

                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Unregister from Ravn.
     *
     * @param context     Context
     * @param phoneNumber String phone number or user id
     * @param userId      String userl id
     * @param apiListner  Service listener
     */
    public void unregisterFromRavnV2(final Context context, final String phoneNumber, final String userId, final APIListener apiListner) {

        // Offline guard for the version 2 leave call.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST to the version 2 leave endpoint.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.LEAVE_RAVN_V2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Both status and msg must be present for the branch to run.
                    String status = object.getString("status");
                    String message = object.getString("msg");

                    if (status.equalsIgnoreCase("1")) {
                        apiListner.success(message);
                    } else {
                        apiListner.failure(message);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    // Parse failures are mapped to the localized confirmation_message text.
                    apiListner.failure(context.getResources().getString(R.string.confirmation_message));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                // Transport failures are mapped to the same localized text after being reported.
                apiListner.failure(context.getResources().getString(R.string.confirmation_message));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The userId argument is sent as userid, and language is fixed to "en" instead of
                // taken from the caller.
                params.put("userid", userId);
                params.put("language", "en");
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Api to validate user primary passcode
     *
     * @param context             Context
     * @param language            String language
     * @param userId              String user id or mobile number
     * @param primaryPasscodeCode String password or confirmation Code
     * @param apiListener         Service listener
     */
    public void validateUser(final Context context, final String language, final String userId, final String primaryPasscodeCode, final APIListener apiListener) {
        // Offline guard for passcode validation.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST that validates the passcode and, on success, returns the credentials to store.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.IS_USER_VERIFIED_V2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // All four fields are read before writing, so a missing one writes nothing and
                    // reports failure.
                    if (jsonResponse.getInt("status") == 1) {
                        String password = jsonResponse.getString("password");
                        String registrationDate = jsonResponse.getString("created_time");
                        String userNameAlias = jsonResponse.getString("name");
                        // The stored ravn_jid comes from the server's xmpp_username, not from the
                        // userId argument, so later reads of ravn_jid use the server's value.
                        String xmppUserId = jsonResponse.getString("xmpp_username");
                        // Five keys are written, including the passcode the user typed; apply
                        // makes them visible before success fires.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putString("ravn_jid", xmppUserId)
                                .putString("ravn_jid_alias", userNameAlias)
                                .putString("ravn_password", password)
                                .putString("ravn_user_registrarion_date", registrationDate)
                                .putString("user_passcode", primaryPasscodeCode).apply();
                        apiListener.success("");
                    } else {
                        // The failure message is the server's msg.
                        String message = jsonResponse.getString("msg");
                        apiListener.failure(message);
                    }
                } catch (Exception ex) {
                    Utils.reportException(ex);
                    // Parse errors and exceptions from the listener both end here.
                    apiListener.failure(ex.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Same three fields as the version 2 registration.
                params.put("language", language);
                params.put("userid", userId);
                params.put("primary_passcode", primaryPasscodeCode);
                return params;
            }
        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to check weather user is register with ravn or not
     *
     * @param context     Context
     * @param language    String language
     * @param phoneNumber String phone number or user id
     * @param apiListner  Service listener
     */
    public void isRegisteredInRavn(final Context context, final String language, final String phoneNumber, final APIListener apiListner) {

        // Offline guard for the registration check.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with language and userid.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.IS_RAVN_USER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    String message = object.getString("msg");

                    // Status "1" is success with msg; other values are failures with msg.
                    if (status.equalsIgnoreCase("1")) {
                        apiListner.success(message);
                    } else {
                        apiListner.failure(message);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    // Parse failures map to the localized confirmation_message.
                    apiListner.failure(context.getResources().getString(R.string.confirmation_message));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                // Transport failures map to the same localized text.
                apiListner.failure(context.getResources().getString(R.string.confirmation_message));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("language", language);
                // The phoneNumber argument is sent as userid.
                params.put("userid", phoneNumber);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to get user information
     *
     * @param context    Context
     * @param userId     String user id
     * @param apiListner Service listener
     */
    public void getUserInfo(Context context, final String userId, final APIListener apiListner) {
        // Offline guard for the user info lookup.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // GET of USER_DETAIL with the id appended, the same URL form as getFriendDetails.
        StringRequest strReq = new StringRequest(Request.Method.GET, ServiceConstants.USER_DETAIL + userId, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonMainObj = new JSONObject(response);
                    // Unlike getFriendDetails, this reads msg with getString, so a reply without
                    // msg becomes a failure.
                    String message = jsonMainObj.getString("msg");

                    apiListner.success(message);
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Api to check weather a ravn participant it ravn user or not.
     *
     * @param context    Context
     * @param userIds    String User id 's with seprator
     * @param apiListner Service listener
     */
    public void isUserIdsRegistered(final Context context, final String userIds, final APIListener apiListner) {
        // Offline guard for the batch registration check.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with the joined user ids.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.IS_USERIDS_REGISTERED, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.getString("status");
                    String message = jsonObj.getString("msg");
                    // Status "1" gives success with msg, otherwise failure with msg.
                    if (status.equalsIgnoreCase("1")) {
                        apiListner.success(message);
                    } else {
                        apiListner.failure(message);
                    }
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    // Parse failures map to the localized confirmation_message.
                    apiListner.failure(context.getResources().getString(R.string.confirmation_message));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                // Transport failures map to the same localized text.
                apiListner.failure(context.getResources().getString(R.string.confirmation_message));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The id list is sent as one field exactly as the caller joined it.
                params.put("userids", userIds);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to list the registered users
     *
     * @param context    Context
     * @param URL        String url, not used
     * @param apiListner Service listener
     */
    public void listReigteredUser(final Context context, String URL, final APIListener apiListner) {
        // Offline guard for listing registered users.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // GET of the fixed LIST_REGISTERED_USER endpoint.
        StringRequest strReq = new StringRequest(Request.Method.GET, ServiceConstants.LIST_REGISTERED_USER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonMainObj = new JSONObject(response);
                    // msg is required; its text is the success payload.
                    String message = jsonMainObj.getString("msg");
                    apiListner.success(message);
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListner.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Recover security question to recover forgotten primary passcode.
     *
     * @param context     Context
     * @param language    String language
     * @param phoneNumber String mobile number or user id
     * @param apiListner  Service  listener
     */
    public void recoverQuestion(final Context context, final String language, final String phoneNumber, final APIListener apiListner) {

        // Offline guard for fetching the recovery question.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST with language and userid.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.RECOVER_PINCODE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // status must be an int or numeric string.
                    int status = object.getInt("status");
                    // The msg value is read only to require its presence; a reply without it ends
                    // in the catch.
                    object.getString("msg");

                    if (status == 1) {
                        // Both branches forward the whole JSONObject so the caller can read the
                        // question fields itself.
                        apiListner.success(object);
                    } else {
                        apiListner.failure(object);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("language", language);
                params.put("userid", phoneNumber);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Recover forgotten primary passcode.
     *
     * @param context     Context
     * @param language    String language
     * @param phoneNumber String mobile number or user id
     * @param apiListner  Service  Listener
     */
    public void recoverPinCode(final Context context, final String language, final String phoneNumber, final APIListener apiListner) {

        // Offline guard for passcode recovery.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST with language and userid.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.RECOVER_PINCODE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // status and msg are read first; if either is missing, nothing is saved and
                    // the catch reports failure.
                    int status = object.getInt("status");
                    String message = object.getString("msg");

                    // A returned primary_passcode is saved before the status branch, so it is
                    // stored even when status is not 1.
                    if (object.has("primary_passcode")) {
                        Prefs.savePrimaryPasscode(context, object.getString("primary_passcode"));
                    }

                    // Status 1 is success with msg, any other value failure with msg.
                    if (status == 1) {
                        apiListner.success(message);
                    } else {
                        apiListner.failure(message);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    // The failure payload here is the Exception object itself, not its message.
                    apiListner.failure(exc);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                // For transport errors the failure payload is the VolleyError object.
                apiListner.failure(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("language", language);
                params.put("userid", phoneNumber);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * InviteLink to request friend to be added. generateLinkForInvite will generate unique string and save against user's phone number.
     *
     * @param context     Context
     * @param phoneNumber String phone number or user id of user for who manual link is generating.
     * @param apiListner  Service listener
     */
    public void generateLinkForInvite(final Context context, final String phoneNumber, final APIListener apiListner) {

        // Offline guard for creating an invite code.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST that asks the server to generate an invite string for the phone number.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.GENERATE_INVITE_STRING, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw reply is logged before parsing.
                Utils.showDebugLog("GENERATE_INVITE_STRING Response: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    String message = object.getString("msg");

                    // On status 1 the listener receives the full response text, so it can read the
                    // generated code; otherwise it receives msg.
                    if (status == 1) {
                        apiListner.success(response);
                    } else {
                        apiListner.failure(message);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the phone number is sent.
                params.put("phonenumber", phoneNumber);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * The recipient of the request verifies the manual link that it is requesting for frind add request. Recipient enters the code
     * on text box to verify. This Api verify invite link from server.
     *
     * @param context     Context
     * @param phoneNumber String phone number or user id
     * @param apiListner  Service listener
     */
    public void verifyLinkForInvite(final Context context, final String phoneNumber, final APIListener apiListner) {
        // Offline guard for verifying an invite code.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST to the invite verification endpoint.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.VERIFY_INVITE_STRING, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("VERIFY_INVITE_STRING Response: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    String message = object.getString("msg");

                    // Full response text on success, msg on failure, as in generateLinkForInvite.
                    if (status == 1) {
                        apiListner.success(response);
                    } else {
                        apiListner.failure(message);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The phoneNumber argument is sent as the code field.
                params.put("code", phoneNumber);
                params.put("contact_name", AppController.getInstance().getMyUserId());    // contact_name variable contain number of logged in user.
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * The recipient of the request verifies the InviteLink that it is requesting for frind add request.
     *
     * @param context     Context
     * @param phoneNumber String invite code
     * @param contactName String contact name
     * @param apiListner  Service listener
     */
    public void addFriend(final Context context, final String phoneNumber, final String contactName, final APIListener apiListner) {

        // Offline guard for adding a friend by invite code.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST to the roster add endpoint.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.ADD_ROSTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("ADD_ROSTER Response: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    String message = object.getString("msg");

                    // Status 1 forwards the whole response text; anything else forwards msg.
                    if (status == 1) {
                        apiListner.success(response);
                    } else {
                        apiListner.failure(message);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The phoneNumber argument becomes code and contactName becomes contact_name.
                params.put("code", phoneNumber);
                params.put("contact_name", contactName);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Get Friends list here contact nae meand phone number or user id.
     *
     * @param context     Context
     * @param contactName String contact name
     * @param apiListner  Service listener
     */
    public void getFriendsList(final Context context, final String contactName, final APIListener apiListner) {
        // Offline guard for the friend list fetch.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListner.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST whose reply is forwarded raw; no status check is made here.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.GET_FRIENDS_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The try only catches exceptions thrown by the listener's success call.
                    apiListner.success(response);
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListner.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListner.failure(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // contactName is sent under the username field.
                params.put("username", contactName);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }


    /**
     * Method to add or remove frind from friend list.
     *
     * @param context         Context
     * @param xmppUserName    String xmpp userId
     * @param contactXmppName String contact's xmpp id
     * @param actionString    String actin string
     * @param apiListener     Service listener
     */
    public static void addOrRemoveFriendViaApi(final Context context, final String xmppUserName, final String contactXmppName, String actionString, final APIListener apiListener) {
        // Static roster change through the XMPP admin service; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // The body is a JSON object holding only the action; on a fresh object accumulate stores
        // the value like put.
        JSONObject jsonValues = new JSONObject();
        try {
            jsonValues.accumulate("action", actionString); // add or remove
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both ids are turned into full addresses by appending the same fixed domain suffix, and
        // the action JSON is sent as an application/json body.
        ServiceProvider.getXmppApiService().addOrRemoveFriendViaApi(
                xmppUserName + "@203.0.113.20",
                contactXmppName + "@203.0.113.20",
                RequestBody.create(MediaType.parse("application/json"), jsonValues.toString())
        ).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                // Only HTTP 204 counts as success; a 200 reply is reported as failure, so the
                // server's no-content reply is what this call expects.
                if (response.code() == 204) {
                    apiListener.success("success");
                } else {
                    apiListener.failure("failure");
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                // Transport failures give the literal "failure".
                apiListener.failure("failure");
            }
        });
    }

    /**
     * Api for send money.
     *
     * @param context     Context
     * @param payerId     String Sender's user id
     * @param receiverId  String Receiver's user id
     * @param amount      String amount to be send
     * @param pin         String primary pin code
     * @param description String description
     * @param isPublic    String is public or not
     * @param apiListener Service listener
     */
    public static void sendMoneyApi(final Context context, String payerId, String receiverId, String amount, String pin, String description, String isPublic, final APIListener apiListener) {
        // Static payment call; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // The six arguments are passed to the Retrofit service in the order declared there;
        // swapping payer and receiver would reverse the transfer.
        ServiceProvider.getRavnService().sendMoney(payerId, receiverId, amount, pin, description, isPublic)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Only exact HTTP 200 counts as success, and the body text is the success
                        // payload.
                        if (response.code() == 200) {
                            try {
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other code gives the literal "failure", dropping the server's
                            // body.
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        // Transport failures give the same literal.
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * Api for make a request to other.
     *
     * @param context     Context
     * @param payerId     String Sender's user id
     * @param receiverId  String Receiver's user id
     * @param amount      String amount to be send
     * @param pin         String primary pin code
     * @param description String description
     * @param isPublic    String is public or not
     * @param apiListener Service listener
     */
    public static void requestMoneyApi(final Context context, String payerId, String receiverId, String amount, String pin, String description, String isPublic, final APIListener apiListener) {
        // Static money request call; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // Same argument order as sendMoneyApi, but calls the request operation of the service.
        ServiceProvider.getRavnService().requestMoney(payerId, receiverId, amount, pin, description, isPublic)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Exact 200 only; the body text becomes the success payload.
                        if (response.code() == 200) {
                            try {
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 codes give the literal "failure".
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * Api for cancel a money request which made by you.
     *
     * @param context      Context
     * @param payerId      String Sender's usre id
     * @param receiverId   String Receiver's user id
     * @param amount       String amount
     * @param pin          String primary pin code
     * @param description  String description
     * @param referenceNum String Reference Number
     * @param apiListener  Service listener
     */
    public static void cancelMoneyRequestApi(final Context context, String payerId, String receiverId, String amount, String pin, String description, String referenceNum, final APIListener apiListener) {
        // Static cancellation call; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // Passes the reference number in place of the public flag used by sendMoneyApi,
        // identifying which request to cancel.
        ServiceProvider.getRavnService().cancelMoneyRequest(payerId, receiverId, amount, pin, description, referenceNum)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Exact 200 only; the body text is forwarded.
                        if (response.code() == 200) {
                            try {
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 codes give the literal "failure".
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * Pay back to money request which made by other participant.
     *
     * @param context      Context
     * @param payerId      String Sender's user id
     * @param receiverId   String Receiver's user id
     * @param amount       String request amount
     * @param pin          String primary pin code
     * @param description  String description
     * @param isPublic     String is Public or not
     * @param isRequest    String is money request or not
     * @param referenceNum String refrence number
     * @param apiListener  Service lisener
     */
    public static void payBackMoneyRequest(final Context context, String payerId, String receiverId, String amount, String pin, String description, String isPublic, String isRequest, String referenceNum, final APIListener apiListener) {
        // Static pay-back call; offline guard as elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // Eight values go to the service in this order, combining the public flag, the request
        // flag and the reference number of the request being paid.
        ServiceProvider.getRavnService().payBackMoneyRequest(payerId, receiverId, amount, pin, description, isPublic, isRequest, referenceNum)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Exact 200 only; the body text is forwarded.
                        if (response.code() == 200) {
                            try {
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 codes give the literal "failure".
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * GET Coin Live Dynamic KRX API Current Price
     *
     * @param context     Context
     * @param apiListener Service listener
     */
    public static void getDynamicKRXPricingApi(final Context context, final APIListener apiListener) {
        // Price lookups show no Toast when offline; only the listener is told.
        if (!Utils.isNetworkAvailable(context)) {
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // The coin price service takes no arguments here.
        ServiceProvider.getCoinApiService().getKRXCoinPrice()
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Exact 200 only; the body is forwarded as text for the caller to parse.
                        if (response.code() == 200) {
                            try {
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 codes give the literal "failure".
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * GET Coin Live Dynamic XLM API Current Price
     *
     * @param context     Context
     * @param apiListener Service listener
     */
    public static void getDynamicXLMPricingApi(final Context context, final APIListener apiListener) {
        // Same offline handling as the KRX price call.
        if (!Utils.isNetworkAvailable(context)) {
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // Same flow as getDynamicKRXPricingApi, calling the XLM price operation.
        ServiceProvider.getCoinApiService().getXLMCoinPrice()
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Exact 200 only; body text is forwarded.
                        if (response.code() == 200) {
                            try {
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 codes give the literal "failure".
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * Api for get public key from server.
     *
     * @param context     Context
     * @param userId      String user id
     * @param apiListener Service linstener
     */
    public static void getPublicKeyApi(final Context context, String userId, final APIListener apiListener) {
        // APIListener variant of the public key lookup; offline branch has no Toast.
        if (!Utils.isNetworkAvailable(context)) {
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // Retrofit call keyed by the user id.
        ServiceProvider.getRavnService().getPublicKey(userId)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Exact 200 only; the body text is forwarded.
                        if (response.code() == 200) {
                            try {
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 codes give the literal "failure".
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * Api for get public key from server.
     *
     * @param context     Context
     * @param userId      String user id
     * @param apiListener Service linstener
     */
    public static void getPublicKeyApi(final Context context, String userId, final WebServiceListener apiListener) {
        // WebServiceListener overload with the same request and outcome rules as the APIListener
        // version; changes must go into both.
        if (!Utils.isNetworkAvailable(context)) {
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // Same Retrofit call as the other overload.
        ServiceProvider.getRavnService().getPublicKey(userId)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull retrofit2.Response response) {
                        // Exact 200 only; body text forwarded.
                        if (response.code() == 200) {
                            try {
                                apiListener.success(((ResponseBody) response.body()).string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 codes give the literal "failure".
                            apiListener.failure("failure");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                        apiListener.failure("failure");
                    }
                });
    }

    /**
     * Api for add friend request via Server.
     *
     * @param context         Context
     * @param contactFriendId String contact friend id
     * @param action          String action
     * @param apiListener     Service listener
     */
    public void addFriendViaApi(final Context context, final String contactFriendId, final String action, final APIListener apiListener) {
        // Offline guard for the friend request call.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // The own id comes from the stored ravn_jid, read once at build time; it is null until a
        // registration or validation has stored it.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);

        // POST with the own id, the contact and the action.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.ADD_FRIENDS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("addFriend Response: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // msg is optional here; a missing msg defaults to "", so a failure can carry
                    // an empty string.
                    String message = object.has("msg") ? object.getString("msg") : "";

                    if (status == 1) {
                        // Status 1 forwards the full response text.
                        apiListener.success(response);
                    } else {
                        apiListener.failure(message);
                    }

                } catch (Exception e) {
                    Utils.reportException(e);
                    apiListener.failure(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The stored id is sent as user_name and the contact as contact_name.
                params.put("user_name", userId);
                params.put("contact_name", contactFriendId);
                params.put("action", action);
                return params;
            }
        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Method to delete requested user from roster and group.
     *
     * @param context     Context
     * @param contactName String contact name
     * @param apiListener service listener
     */
    void removeRosterApi(final Context context, final String contactName, final APIListener apiListener) {
        // Package-private, so only classes in this package can call it; offline guard as
        // elsewhere.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // Own id read from ravn_jid at build time, null before registration.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.REMOVE_ROSTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("addFriend Response: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // msg is optional and defaults to "".
                    String message = object.has("msg") ? object.getString("msg") : "";

                    if (status == 1) {
                        // Status 1 forwards the full response text; other statuses forward msg.
                        apiListener.success(response);
                    } else {
                        apiListener.failure(message);
                    }

                } catch (Exception e) {
                    Utils.reportException(e);
                    apiListener.failure(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Same user_name and contact_name fields as addFriendViaApi, without an action
                // field.
                params.put("user_name", userId);
                params.put("contact_name", contactName);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for update Primary Pincode.
     *
     * @param context             Context
     * @param language            String Device language
     * @param phoneNummber        String user id or phone number
     * @param password            String user password
     * @param primaryPasscodeCode String primary pin code
     * @param apiListener         Service Listener
     */
    public void updatePinCode(final Context context, final String language, final String phoneNummber, final String password, final String primaryPasscodeCode, final APIListener apiListener) {

        // Offline guard for the passcode update.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // POST with the account password and the new passcode.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.UPDATE_PINCODE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // msg is required before the branch even though failure forwards the whole
                    // object.
                    String message = object.getString("msg");

                    if (status == 1) {
                        // Success carries the msg text; failure carries the whole JSONObject so
                        // the caller can inspect error fields.
                        apiListener.success(message);
                    } else {
                        apiListener.failure(object);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Four fields: language, userid, password and the new primary_passcode.
                params.put("language", language);
                params.put("userid", phoneNummber);
                params.put("password", password);
                params.put("primary_passcode", primaryPasscodeCode);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to get security question in case of forgot primary pin.
     *
     * @param context     Context
     * @param apiListener Service listener
     */
    public void getSecurityQuestions(Context context, final APIListener apiListener) {
        // Offline guard for the question list.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // GET of the question list.
        StringRequest strReq = new StringRequest(Request.Method.GET, ServiceConstants.SECURITY_QUESTION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The body must be a top-level JSON array; an object body throws and becomes a
                    // failure.
                    JSONArray array = new JSONArray(response);
                    ArrayList<String> questionList = new ArrayList<>();
                    // Each element is read with getString, so ["a","b"] yields a two-item list and
                    // an empty array yields an empty list through success.
                    for (int i = 0; i < array.length(); i++) {
                        questionList.add(array.getString(i));
                    }
                    // The success payload is an ArrayList of String, not text.
                    apiListener.success(questionList);

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListener.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * This method is used to update security question.
     *
     * @param context     Context
     * @param language    String device language
     * @param phoneNumber String phone number
     * @param question    String security question text
     * @param answer      String security answer text
     * @param apiListener Service listener
     */
    public void updateSecurityQuestion(final Context context, final String language, final String phoneNumber, final String question, final String answer, final APIListener apiListener) {

        // Offline guard for updating the question and answer.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with language, user id, question and answer.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.UPDATE_SECURITY_QUESTION_ANSWER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // msg is required before the branch.
                    String message = object.getString("msg");

                    if (status == 1) {
                        // Success carries msg; failure carries the whole JSONObject.
                        apiListener.success(message);
                    } else {
                        apiListener.failure(object);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The phoneNumber argument is sent as userid.
                params.put("language", language);
                params.put("userid", phoneNumber);
                params.put("question", question);
                params.put("answer", answer);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Method to get time from server.
     *
     * @param context     Context
     * @param apiListener Service listener
     */
    public void getXMPPTime(Context context, final APIListener apiListener) {
        // No Toast when offline; only the listener is told.
        if (!Utils.isNetworkAvailable(context)) {
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // GET of the server time.
        StringRequest strReq = new StringRequest(Request.Method.GET, ServiceConstants.GET_XMPP_TIME, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showDebugLog("getXMPPTime Response: " + response);
                try {
                    // optString returns "" when timeInMili is absent and a numeric value as its
                    // decimal text, e.g. 12345 becomes "12345"; the caller parses the number.
                    String message = new JSONObject(response).optString("timeInMili");

                    apiListener.success(message);

                } catch (Exception e) {
                    Utils.reportException(e);
                    apiListener.failure(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListener.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api fore send device token to ravn server for incoming notification.
     *
     * @param context     Context
     * @param userId      String user id
     * @param deviceToken String device token
     * @param apiListener Service Listener
     */
    public void ravnUpdatesApi(Context context, String userId, String deviceToken, final APIListener apiListener) {
        // Offline guard for sending the device token.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // GET whose query string is built by plain concatenation of the user id and device token.
        StringRequest strReq = new StringRequest(Request.Method.GET, ServiceConstants.RAVN_UPDATES + "?username=" + userId + "&&device_token=" + deviceToken, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw reply is logged and then forwarded unchanged.
                Utils.showDebugLog("Ravn Updates Response: " + response);
                try {
                    apiListener.success(response);
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                apiListener.failure(error.getMessage());
            }
        });
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to create a group.
     *
     * @param context        Context
     * @param groupName      String group name
     * @param ownerId        String owner id
     * @param subject        String subject of group
     * @param participantsId String participant ids
     * @param apiListener    Service listener
     */
    public void createGroupFromAppApi(Context context, String groupName, final String ownerId, String subject, String participantsId, final APIListener apiListener) {
        // Offline guard for group creation.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with the group name, owner, subject and participant ids.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.CREATE_GROUP_FROM_APP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // The group endpoints use a message key rather than msg; a reply without
                    // message ends in the catch.
                    String message = object.getString("message");

                    if (status == 1) {
                        // Success carries message; failure carries the whole JSONObject.
                        apiListener.success(message);
                    } else {
                        apiListener.failure(object);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // These parameters are not declared final, so they must stay effectively final for
                // the anonymous class to capture them.
                params.put("groupName", groupName);
                params.put("owner_id", ownerId);
                params.put("subject", subject);
                params.put("participants_id", participantsId);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to create a group with member fee.
     *
     * @param context     Context
     * @param roomName    String room name
     * @param subject     String subject of group
     * @param member_fee  String member fee
     * @param adminName   String admin name
     * @param apiListener Service listener
     */
    public void createGroupWithFeeApi(Context context, final String roomName, String subject, String member_fee, String adminName, final APIListener apiListener) {
        // Offline guard for creating a fee-based group.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with room name, subject, admin and member fee.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.CREATE_GROUP_WITH_FEE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // message is required before the branch.
                    String message = object.getString("message");
                    if (status == 1) {
                        // Success forwards the parsed object re-serialized with toString, so key
                        // order and spacing may differ from the raw reply; failure forwards only
                        // message.
                        apiListener.success(object.toString());
                    } else {
                        apiListener.failure(message);
                    }

                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The fee is sent as the string given; no numeric check is made here.
                params.put("roomname", roomName);
                params.put("subject", subject);
                params.put("admin", adminName);
                params.put("member_fee", member_fee);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to leave from the group.
     *
     * @param context       Context
     * @param groupId       String group id
     * @param participantId String participant id
     * @param ownerId       String owner id
     * @param apiListener   Service listener
     */
    public void leaveRoomByParticipantApi(Context context, String groupId, String participantId, String ownerId, final APIListener apiListener) {
        // Offline guard for leaving a group.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with group, participant and owner ids.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.LEAVE_ROOM_BY_PARTICIPANT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // message is required; success forwards it, failure forwards the object.
                    String message = object.getString("message");
                    if (status == 1) {
                        apiListener.success(message);
                    } else {
                        apiListener.failure(object);
                    }
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Three id fields identify the group, the leaving member and the owner.
                params.put("group_id", groupId);
                params.put("participant_id", participantId);
                params.put("owner_id", ownerId);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * This method use to fetch the members of group.
     *
     * @param context     Context
     * @param groupId     String group id
     * @param ownerId     String owner id
     * @param apiListener Service listener
     */
    public void groupMemberListingApi(Context context, String groupId, String ownerId, final APIListener apiListener) {
        // Offline guard for the member listing.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with group and owner ids.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.GROUP_MEMBER_LISTING, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    String message = object.getString("message");
                    if (status == 1) {
                        // Here success receives the whole JSONObject, holding the member data, and
                        // failure only the message text, the reverse of most group calls.
                        apiListener.success(object);
                    } else {
                        apiListener.failure(message);
                    }
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Two fields: group_id and owner_id.
                params.put("group_id", groupId);
                params.put("owner_id", ownerId);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api for remove participant from group.
     *
     * @param context       Context
     * @param groupId       String group id
     * @param ownerId       String owner id
     * @param participantId String participant id
     * @param apiListener   Service listener
     */
    public void removeParticipantApi(Context context, String groupId, String ownerId, String participantId, final APIListener apiListener) {
        // Offline guard for removing a participant.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with group, owner and participant ids.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.REMOVE_PARTICIPANT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // message is required; success forwards it, failure forwards the object.
                    String message = object.getString("message");
                    if (status == 1) {
                        apiListener.success(message);
                    } else {
                        apiListener.failure(object);
                    }
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Field names match those of the other group calls.
                params.put("group_id", groupId);
                params.put("owner_id", ownerId);
                params.put("participant_id", participantId);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to add a moderator to the group.
     *
     * @param context       Context
     * @param groupId       String group id
     * @param participantId String participant id
     * @param ownerId       String owner id
     * @param apiListener   Service listener
     */
    public void addAsModeratorApi(Context context, String groupId, String participantId, String ownerId, final APIListener apiListener) {
        // Offline guard for promoting a member.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        // POST with group, participant and owner ids.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.ADD_AS_MODERATOR, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // message is required; success forwards it and failure forwards the object.
                    String message = object.getString("message");
                    if (status == 1) {
                        apiListener.success(message);
                    } else {
                        apiListener.failure(object);
                    }
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // participant_id names the member being promoted.
                params.put("group_id", groupId);
                params.put("participant_id", participantId);
                params.put("owner_id", ownerId);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Api to remove moderator from group by admin of group.
     *
     * @param context     Context
     * @param groupId     String group id
     * @param subadminId  String sub admin id
     * @param ownerId     String owner id
     * @param apiListener Service listener
     */
    public void removeAsModeratorApi(Context context, String groupId, String subadminId, String ownerId, final APIListener apiListener) {
        // Offline guard for demoting a moderator.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.ADD_AS_MODERATOR, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // message is required; success forwards it and failure forwards the object.
                    String message = object.getString("message");
                    if (status == 1) {
                        apiListener.success(message);
                    } else {
                        apiListener.failure(object);
                    }
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("group_id", groupId);
                // The member is identified by subadmin_id here instead of participant_id.
                params.put("subadmin_id", subadminId);
                params.put("owner_id", ownerId);
                return params;
            }

        };
        // Single-attempt 30 s policy.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Method to AddParticipant to Group.
     *
     * @param context       Context
     * @param groupId       String group id
     * @param participantId String participant id
     * @param ownerId       String owner id
     * @param apiListener   Service listener
     */
    public void addParticipantToGroupApi(Context context, String groupId, String participantId, String ownerId, final APIListener apiListener) {
        // Offline guard for adding a participant.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG).show();
            apiListener.failure(context.getResources().getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE));
            return;
        }
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.ADD_AS_MODERATOR, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // message is required; success forwards it and failure forwards the object.
                    String message = object.getString("message");
                    if (status == 1) {
                        apiListener.success(message);
                    } else {
                        apiListener.failure(object);
                    }
                } catch (Exception exc) {
                    Utils.reportException(exc);
                    apiListener.failure(exc.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.reportException(error);
                apiListener.failure(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sends group_id, participant_id and owner_id as form fields.
                params.put("group_id", groupId);
                params.put("participant_id", participantId);
                params.put("owner_id", ownerId);
                return params;
            }

        };

        // Single-attempt 30 s policy, as for every other queued request that sets one.
        int socketTimeout = 30000;//30 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }
}
