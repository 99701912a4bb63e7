/*
 * Central table of server addresses for the app. Four base values come from string resources
 * through AppController when the class loads, and two chat host names are fixed literals. Every
 * endpoint field is built by appending a path to one of two base URLs. Callers read the fields
 * directly, append an identifier to those ending in a slash, or fill the %s slots with
 * String.format. Two helper methods build profile URLs.
 */
package com.app.rcn.utils.Constants;

import android.content.Context;
import android.preference.PreferenceManager;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;

public class ServiceConstants {

    /**
     * Resource-backed values are read once, when the class initializes, so the first access must
     * come after AppController.getInstance() can resolve resources; a later change in the
     * resources is not seen by these fields.
     */
    public static final String WORLD_CURRENCY = AppController.getInstance().getString(R.string.world_currency_url);
    public static final String CHAT_SERVICE = "203.0.113.10";
    public static final String CHAT_SERVER = AppController.getInstance().getString(R.string.xmpp_url);
    /**
     * Group-chat host is the CHAT_SERVICE address with a muclight. prefix, so the two literals
     * have to change together.
     */
    public static final String MUC_CHAT_SERVER = "muclight.203.0.113.10";
    /**
     * Declared before every field that appends to it because these are not compile-time constants:
     * static initializers run in source order, and a field placed above would concatenate null,
     * giving paths like null/ciravn/news/index/finance.
     */
    public static final String HTTP_SERVER = AppController.getInstance().getString(R.string.api_url);
    /**
     * Private base used only by the five account endpoints near the end of this class.
     */
    private static final String HTTP_SERVER2 = AppController.getInstance().getString(R.string.stellar_account_url);

    public static final String FINANCE = HTTP_SERVER + "/ciravn/news/index/finance";
    public static final String NEWS = HTTP_SERVER + "/ciravn/news/index/News";
    public static final String SPORTS = HTTP_SERVER + "/ciravn/news/index/sports";
    public static final String SPANISH_ONE = HTTP_SERVER + "/ciravn/news/mundo/mundo";
    public static final String SPANISH_TWO = HTTP_SERVER + "/ciravn/news/mundo/mundo_deportes";

    public static final String REGISTER = HTTP_SERVER + "/ciravn/users/register_v2";
    /**
     * Paths ending in a slash expect the caller to append an identifier; for example, USER_INFO +
     * "bob" gives HTTP_SERVER + "/ciravn/users/myinfo/bob".
     */
    public static final String LEAVE_RAVN = HTTP_SERVER + "/ciravn/users/unregister/";
    public static final String USER_UPGRADE = HTTP_SERVER + "/ciravn/users/upgrade/";
    public static final String IS_USER_VERIFIED = HTTP_SERVER + "/ciravn/users/validate";
    public static final String VERIFY_PIN_CODE = HTTP_SERVER + "/ciravn/users/verify_user";

    public static final String GIFT_AVAILABLE = HTTP_SERVER + "/ciravn/gifts/available_gifts";
    public static final String GIFT_TO_FRIEND = HTTP_SERVER + "/ciravn/gifts/gift_to_friend";
    public static final String GIFT_ADD = HTTP_SERVER + "/ciravn/gifts/add_gift";

    public static final String PIC_OF_THE_DAY = HTTP_SERVER + "/ciravn/picture";
    public static final String WEATHER = HTTP_SERVER + "/ciravn/weather";
    public static final String FILE_UPLOAD_URL = HTTP_SERVER + "/ciravn/file";
    /**
     * Same path as FILE_UPLOAD_URL but a separate field, so editing one does not change the other.
     */
    public static final String FILE_DOWNLOAD_URL = HTTP_SERVER + "/ciravn/file";
    public static final String PROFILE_BASE_URL = HTTP_SERVER + "/ciravn";
    public static final String PROFILE_URL = HTTP_SERVER + "/ciravn/profile";
    public static final String CHAT_FILE_URL = HTTP_SERVER + "/ciravn/users/chatfile/";
    public static final String REGISTER_XMPP = HTTP_SERVER + "/ciravn/users/xmppregister";
    public static final String CREATE_GROUP = HTTP_SERVER + "/ciravn/groups/create";
    public static final String UPDATE_GROUP = HTTP_SERVER + "/ciravn/groups/update/";
    public static final String DELETE_GROUP = HTTP_SERVER + "/ciravn/groups/delete/";
    public static final String USER_DETAIL = HTTP_SERVER + "/ciravn/users/details/";
    public static final String USER_INFO = HTTP_SERVER + "/ciravn/users/myinfo/";
    public static final String IS_USERS_REGISTERED = HTTP_SERVER + "/ciravn/users/is_users_registered";
    public static final String UPDATE_NOTIFICATION_SETTING = HTTP_SERVER + "/ciravn/gifts/update_notification_setting";
    public static final String USERS_NOTFN_SETTING = HTTP_SERVER + "/ciravn/gifts/users_notfn_setting";
    public static final String CHANGE_USERNAME = HTTP_SERVER + "/ciravn/users/change_username";

    public static final String WEATHER_V2 = HTTP_SERVER + "/ciravn/v2/weather";
    public static final String REGISTER_V2 = HTTP_SERVER + "/ciravn/v2/users/register";
    public static final String LEAVE_RAVN_V2 = HTTP_SERVER + "/ciravn/v2/users/unregister";
    public static final String IS_USER_VERIFIED_V2 = HTTP_SERVER + "/ciravn/v2/users/validate";
    public static final String IS_RAVN_USER = HTTP_SERVER + "/ciravn/v2/users/is_ravn_user";
    public static final String USER_INFO_V2 = HTTP_SERVER + "/ciravn/v2/users/userinfo/";
    public static final String IS_USERIDS_REGISTERED = HTTP_SERVER + "/ciravn/v2/users/is_userids_registered";
    public static final String LIST_REGISTERED_USER = HTTP_SERVER + "/ciravn/v2/users/list_registered_user";
    public static final String RECOVER_PINCODE = HTTP_SERVER + "/ciravn/v2/users/recover_pincode";


    /**
     * Already carries a query string, so any further parameters must be joined with & rather than
     * ?.
     */
    public static final String RAVN_WEB_API = HTTP_SERVER + "/web/api.php?action=updateToken";
    public static final String GENERATE_INVITE_STRING = HTTP_SERVER + "/ciravn/v2/users/generateString";
    public static final String VERIFY_INVITE_STRING = HTTP_SERVER + "/ciravn/v2/users/verifyString";

    public static final String ADD_ROSTER = HTTP_SERVER + "/ciravn/v2/users/addRoster";
    /**
     * Holds the same path as USER_INFO, including the trailing slash for an appended value, but is
     * a separate field.
     */
    public static final String CHECK_AVAIL_USERNAME = HTTP_SERVER + "/ciravn/users/myinfo/";

    public static final String GET_FRIENDS_LIST = HTTP_SERVER + "/ciravn/v2/users/getFriendsList";
    public static final String ADD_FRIENDS = HTTP_SERVER + "/ciravn/v2/users/ManageSubscription";
    public static final String REMOVE_ROSTER = HTTP_SERVER + "/ciravn/v2/users/removeRoaster";

    public static final String UPDATE_PINCODE = HTTP_SERVER + "/ciravn/v2/users/update_pincode";
    public static final String SECURITY_QUESTION = HTTP_SERVER + "/ciravn/v2/users/questions";
    public static final String UPDATE_SECURITY_QUESTION_ANSWER = HTTP_SERVER + "/ciravn/v2/users/update_question_answer";
    /**
     * Format template with two %s slots; for example, String.format(START_CALL_API, "a", "b") ends
     * in /notify_start_call/a/b, and passing fewer arguments throws
     * MissingFormatArgumentException.
     */
    public static final String START_CALL_API = HTTP_SERVER + "/ciravn/users/notify_start_call/%s/%s";
    public static final String START_GROUP_CALL_API = HTTP_SERVER + "/ciravn/users/notify_group_call/%s/%s";
    public static final String GET_XMPP_TIME = HTTP_SERVER + "/ciravn/users/getXmppDbTime";
    /**
     * Declared as Object although it holds a String, so code that needs a String must cast it or
     * call toString().
     */
    public static final Object RAVN_UPDATES = HTTP_SERVER + "/ciravn/users/get_user_global_push_data";

    public static final String GET_STATIC_GROUPS = HTTP_SERVER + "/ciravn/users/getPublicRoomsList";
    public static final String GET_PUBLIC_GROUPS = HTTP_SERVER + "/ciravn/users/getPublicRoomWithFee";
    public static final String STATIC_GROUP_JOINED = HTTP_SERVER + "/ciravn/users/checkParticipantExist";
    public static final String JOIN_GROUP = HTTP_SERVER + "/ciravn/users/joinParticipant";

    public static final String SEND_PUBLIC_KEY = HTTP_SERVER + "/ciravn/users/addPublicKeyToUserReg";
    public static final String CREATE_GROUP_WITH_FEE = HTTP_SERVER + "/ciravn/users/createGroupWithFee";
    public static final String CREATE_GROUP_FROM_APP = HTTP_SERVER + "/ciravn/users/createGroupFromApp";

    public static final String LEAVE_ROOM_BY_PARTICIPANT = HTTP_SERVER + "/ciravn/users/leaveRoomByParticipantFromApp";
    public static final String GROUP_MEMBER_LISTING = HTTP_SERVER + "/ciravn/users/groupMemberListing";
    public static final String REMOVE_PARTICIPANT = HTTP_SERVER + "/ciravn/users/removeParticipant";
    public static final String ADD_AS_MODERATOR = HTTP_SERVER + "/ciravn/users/addAsModerator";

    /**
     * Built on HTTP_SERVER2 instead of HTTP_SERVER; each trailing slash leaves room for an
     * appended identifier.
     */
    public static final String CREATE_ACCOUNT = HTTP_SERVER2 + "/createAccount/";
    public static final String CHECK_BALANCE = HTTP_SERVER2 + "/accountBalance/";
    public static final String PAYOFF_CREDIT_LOAN = HTTP_SERVER2 + "/creditPayoff/";
    public static final String TRUSLINE_BY_ISSUER_KEY = HTTP_SERVER2 + "/createTrustlineByIssuerKey/";
    public static final String TRUSTLINE_BY_HOME_DOMAIN = HTTP_SERVER2 + "/createTrustlineByHomeDomain/";

    /**
     * Plain key string, not built from any base URL.
     */
    public static final String INTENT_KEY_USER = "username";




    /**
     * Reads the ravn_jid entry from the default SharedPreferences on every call; if the entry is
     * missing, the null default is concatenated as the text null, so the URL ends in null.
     */
    public static String myProfileUrl(Context ctx){
        return "http://profile.example/" + PreferenceManager.getDefaultSharedPreferences(ctx).getString("ravn_jid", null);
    }

    /**
     * Appends the name to USER_INFO without encoding, so a name containing spaces or slashes goes
     * into the path as is.
     */
    public static String userProfileUrl(String userName){
        return USER_INFO + userName;
    }

}
