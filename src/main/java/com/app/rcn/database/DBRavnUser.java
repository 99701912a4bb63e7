/*
 * Stores one contact per phone number as a Sugar ORM record and builds the contact, chat, group
 * and story lists the app shows. Single-row helpers run raw SQL against the DB_RAVN_USER table,
 * keyed by PHONE_NUMBER. The list builders read rows with Sugar's find or findAll and drop
 * unwanted request states. They stamp each entry with a transient date taken from DBMessage and
 * can replace the stored status with a live one from the roster list that AppController keeps.
 * They then sort by status, date or name. Chat and story lists are sorted ascending and then
 * reversed, so they come out newest first or in name order.
 */
package com.app.rcn.database;

import android.content.Context;
import android.text.TextUtils;

import com.app.rcn.dataModel.RosterStatus;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import static com.app.rcn.utils.Constants.Constants.UserStatus.Available;
import static com.app.rcn.utils.Constants.Constants.UserStatus.Blocked;
import static com.app.rcn.utils.Constants.Constants.UserStatus.NotRegistered;
import static com.app.rcn.utils.Constants.Constants.UserStatus.Offline;
import static com.app.rcn.utils.Constants.Constants.UserStatus.PendingRequest;
import static com.app.rcn.utils.Constants.Constants.UserStatus.SentRequest;

/**
 * Sugar ORM maps this class to the table DB_RAVN_USER, and its camel-case fields to snake-case
 * columns such as phone_number and contact_secured, which the query strings below use directly.
 */
public class DBRavnUser extends SugarRecord implements Comparable<DBRavnUser>, Serializable, IBinder {
    /**
     * Sugar declares this column UNIQUE, so the table holds at most one row per phone number.
     * Every update and lookup helper below keys on it.
     */
    @Unique
    private String phoneNumber;
    /**
     * The default is a single space, not null, so an object made with the no-argument constructor
     * has a name before setName is called.
     */
    private String name = " ";
    /**
     * An integer flag separate from userStatus. The chat-list builders keep only users whose value
     * is exactly 1, and getFriendsOfStatus matches it against a caller-supplied string.
     */
    private int status;
    /**
     * The request state of the contact. Queries below match this column against enum names as
     * text, for example "PendingRequest". Several list builders overwrite it in memory with
     * Offline or Available without saving.
     */
    private Constants.UserStatus userStatus;
    private boolean muteNotifications;
    private int color;
    private boolean selected;
    private boolean contactSecured;
    private String imageSyncDateString;

    /**
     * Persisted like the other non-annotated fields, and read and written only through isaFriend
     * and setaFriend.
     */
    private boolean aFriend;

    @Ignore
    private boolean isCurrentUser;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Not persisted. The list builders fill it from the latest message or story message, and
     * compareTo and the date comparators read it.
     */
    @Ignore
    private Date date;


    public boolean isEmptyProfileImageData() {
        return (profileImageData == null || profileImageData.length == 0);
    }

    /**
     * Persisted with the row, unlike largeProfileImageData, which is kept only in memory.
     */
    private byte[] profileImageData;

    public byte[] getProfileImageData() {
        return profileImageData;
    }

    public void setProfileImageData(byte[] profileImageData) {
        this.profileImageData = profileImageData;
    }

    public String getImageSyncDateString() {
        return imageSyncDateString;
    }

    public void setImageSyncDateString(String imageSyncDateString) {
        this.imageSyncDateString = imageSyncDateString;
    }

    @Ignore
    private byte[] largeProfileImageData;

    public void setLargeProfileImageData(byte[] largeProfileImageData) {
        this.largeProfileImageData = largeProfileImageData;
    }

    public boolean isEmptyLargeImageData() {
        return (largeProfileImageData == null || largeProfileImageData.length == 0);
    }

    public byte[] getLargeProfileImageData() {
        return largeProfileImageData;
    }

    public boolean isCurrentUser() {
        return isCurrentUser;
    }

    public void setIsCurrentUser(boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;
    }

    /**
     * The username argument becomes the phone number. userStatus stays null, which passes every
     * "not Blocked, PendingRequest, NotRegistered or SentRequest" filter below.
     */
    public DBRavnUser(String username, String name) {
        super();
        this.phoneNumber = username;
        this.name = name;
        this.status = 0;
    }

    public DBRavnUser(String phoneNumber, int status, Constants.UserStatus userStatus) {
        super();
        this.phoneNumber = phoneNumber;
        this.status = status;
        this.userStatus = userStatus;
    }

    public DBRavnUser(String phoneNumber, String name, int status, boolean muteNotifications) {
        super();
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.status = status;
        this.muteNotifications = muteNotifications;

    }

    public DBRavnUser(String phoneNumber, String name, int status, Constants.UserStatus userStatus) {
        super();
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.status = status;
        this.userStatus = userStatus;

    }

    /**
     * The only constructor that turns notifications on as muted. The other constructors leave
     * muteNotifications false unless the four-argument form passes true.
     */
    public DBRavnUser() {
        super();
        this.muteNotifications = true;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Constants.UserStatus getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(Constants.UserStatus userStatus) {
        this.userStatus = userStatus;
    }

    public boolean isMuteNotifications() {
        return muteNotifications;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isContactSecured() {
        return contactSecured;
    }

    public void setContactSecured(boolean contactSecured) {
        this.contactSecured = contactSecured;
    }

    @Override
    public int compareTo(DBRavnUser ravnUser) {
        // Compares the other user's date with this one's, so a natural sort is newest first. For
        // example, a user whose date is later sorts ahead of one whose date is earlier. Both dates
        // must be set, because getDate is called on the other user's date directly.
        return ravnUser.getDate().compareTo(getDate());
    }

    // A null date orders before any other date.
    private static int compareDates(Date first, Date second) {
        if (first == null || second == null) {
            // Worked cases: (null, d) gives -1, (d, null) gives 1 and (null, null) gives 0. An
            // ascending sort therefore puts undated entries first, and the reversals below move
            // them to the end.
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return first.compareTo(second);
    }

    public void setMuteNotifications(boolean muteNotifications) {
        this.muteNotifications = muteNotifications;
    }

    public static void updateUserName(String userId, String name) {
        // Runs as a raw statement. If no row has that phone number, nothing changes and no error
        // is reported.
        executeQuery("UPDATE DB_RAVN_USER SET NAME = ? WHERE PHONE_NUMBER = ?", name, userId);
    }

    public static void updateUserStatus(String userId, String statusLine) {
        executeQuery("UPDATE DB_RAVN_USER SET USER_STATUS = ? WHERE PHONE_NUMBER = ?", statusLine, userId);
    }

    public static void updateStatus(String statusLine) {
        // There is no WHERE clause, so every contact row gets the same USER_STATUS value.
        executeQuery("UPDATE DB_RAVN_USER SET USER_STATUS = ?", statusLine);
    }

    public static void updateMembersColors(String userId, String color) {
        // The color arrives as a string and is bound as text into the integer COLOR column of the
        // matching row.
        executeQuery("UPDATE DB_RAVN_USER SET COLOR = ? WHERE PHONE_NUMBER = ?", color, userId);
    }

    /**
     * Works out live presence from the in-memory roster and ignores the stored userStatus. It
     * starts from Offline, and the caller sees Available only when a roster entry for this phone
     * number reports a status other than "unavailable".
     */
    public Constants.UserStatus getCurrentFriendStatus() {
        Constants.UserStatus userStatus = Offline;
        // With no chat connection the roster list is not consulted, so every contact reads as
        // Offline.
        if (!Utils.isChatServerConnected()) {
            return userStatus;
        }
        List<RosterStatus> rosterStatusList = AppController.getInstance().getUserRosterStatusList();
        for (RosterStatus entry : rosterStatusList) {
            if (entry == null) {
                continue;
            }
            // Roster JIDs are reduced with getPlainJid before the comparison, so a JID is compared
            // by its plain form against the stored phone number.
            String phoneNumber = Utils.getPlainJid(entry.getJid());

            // Only the first roster entry for this number counts. The break below stops the scan
            // whether or not that entry was available.
            if (this.getPhoneNumber().equals(phoneNumber)) {
                if (entry.getStatus() != null && entry.getStatus().name() != null &&
                        !entry.getStatus().name().equalsIgnoreCase("unavailable")) {
                    userStatus = Available;

                    // Besides returning Available, this asks the XMPP connection for the contact's
                    // presence on the roster entry's full JID, as a side effect of reading status.
                    SmackConnection.getInstance(AppController.getInstance()).getUserPresence(entry.getJid());
                }
                break;
            }
        }
        return userStatus;
    }


    /**
     * Returns true when at least one row's name equals the argument exactly. Null returns false
     * without querying.
     */
    public static boolean checkForAvailUsername(String username) {
        if(username == null) {
            return false;
        }

        // LIMIT 1 is appended to the where clause, so at most one row is fetched just to test for
        // existence.
        List<DBRavnUser> ravnUsers = DBRavnUser.find(DBRavnUser.class, "name = ? LIMIT 1", username);
        return ravnUsers != null && ravnUsers.size() > 0;
    }

    public static DBRavnUser ravnUserOfUserName(String username) {
        if(username == null) {
            return null;
        }

        // Matches the phone_number column, not name. When several rows match, the first one
        // returned is used.
        List<DBRavnUser> ravnUsers = DBRavnUser.find(DBRavnUser.class, "phone_number = ?", username);
        if(ravnUsers != null && ravnUsers.size() > 0) {
            return ravnUsers.get(0);
        }

        return null;
    }

    public static DBRavnUser ravnUserByUserName(String username) {
        if(username == null) {
            return null;
        }

        // Matches the name column exactly. Names are not unique, so when several contacts share a
        // name this returns whichever row the query yields first.
        List<DBRavnUser> ravnUsers = DBRavnUser.find(DBRavnUser.class, "name = ?", username);
        if(ravnUsers != null && ravnUsers.size() > 0) {
            return ravnUsers.get(0);
        }

        return null;
    }

    public static List<DBRavnUser> ravnUserSearch(String keyword) {
        if(keyword == null) {
            return null;
        }

        // Wraps the keyword for a substring match. For example, "55" becomes "%55%" and matches
        // any phone number or name that contains 55. A null keyword returns null rather than an
        // empty list.
        keyword = "%" + keyword + "%";
        List<DBRavnUser> ravnUsers = DBRavnUser.find(DBRavnUser.class, "phone_number LIKE ? OR name LIKE ?", keyword, keyword);
        ArrayList<DBRavnUser> ravnFriendUsers = new ArrayList<>();
        if(ravnUsers != null && ravnUsers.size() > 0) {
            for(DBRavnUser ravnUser: ravnUsers) {
                // Keeps only settled contacts by dropping the four request states. A null
                // userStatus is kept.
                if (ravnUser.getUserStatus() != Blocked &&
                        ravnUser.getUserStatus() != PendingRequest &&
                        ravnUser.getUserStatus() != NotRegistered &&
                        ravnUser.getUserStatus() != SentRequest) {
                    ravnFriendUsers.add(ravnUser);
                }
            }
        }

        return ravnFriendUsers;
    }

    /**
     * Returns the rows whose status column equals the given string, optionally limited to secured
     * contacts. Each row outside the four request states gets a live Offline or Available status,
     * and the list is then sorted by userStatus. contactSecured is unboxed, so it must not be
     * null.
     */
    public static List<DBRavnUser> getFriendsOfStatus(String status, Boolean contactSecured) {

        List<DBRavnUser> ravnUnRegisteredUserList;
        if (contactSecured) {
            // Sugar stores booleans as integers, so secured contacts are selected with the text
            // "1".
            ravnUnRegisteredUserList = DBRavnUser.find(DBRavnUser.class, "status = ? and contact_secured = ?", status, "1");
        } else {
            ravnUnRegisteredUserList = DBRavnUser.find(DBRavnUser.class, "status = ?", status);
        }
        for (DBRavnUser user : ravnUnRegisteredUserList) {
            if (user.getUserStatus() != Blocked &&
                    user.getUserStatus() != PendingRequest &&
                    user.getUserStatus() != NotRegistered &&
                    user.getUserStatus() != SentRequest) {
                // The stored status is replaced with Offline first, so a contact with no roster
                // entry ends up Offline, not with its saved value.
                user.setUserStatus(Offline);

                List<RosterStatus> rosterStatusList = AppController.getInstance().getUserRosterStatusList();
                for (RosterStatus entry : rosterStatusList) {
                    String phoneNumber = Utils.getPlainJid(entry.getJid());

                    if (user.getPhoneNumber().equals(phoneNumber)) {

                        // Unlike getCurrentFriendStatus, this does not check the chat connection
                        // or null roster entries. The roster is read as it stands.
                        if (!entry.getStatus().name().equalsIgnoreCase("unavailable")) {
                            user.setUserStatus(Constants.UserStatus.Available);
                        }

                        break;
                    }
                }
            }

        }
        // Enum compareTo orders by the declaration order of Constants.UserStatus. Every user in
        // the list needs a non-null userStatus here, including the request-state ones that kept
        // their stored value.
        Collections.sort(ravnUnRegisteredUserList, new Comparator<DBRavnUser>() {
            @Override
            public int compare(DBRavnUser o1, DBRavnUser o2) {
                return o1.getUserStatus().compareTo(o2.getUserStatus());
            }
        });
        return ravnUnRegisteredUserList;
    }

    /**
     * Returns contacts whose stored userStatus is NotRegistered, either through find for secured
     * contacts or through a raw SELECT otherwise. Both branches then apply the same sort by
     * userStatus.
     */
    public static List<DBRavnUser> ravnUnRegisteredUserList(Boolean contactSecured) {
        List<DBRavnUser> ravnUnRegisteredUserList;
        if (contactSecured) {
            // The appended empty string does not change the value. The enum's toString text is
            // matched against the stored column.
            ravnUnRegisteredUserList = DBRavnUser.find(DBRavnUser.class, "user_status = ? and contact_secured = ?", NotRegistered.toString() + "", "1");
        } else {
            ravnUnRegisteredUserList = DBRavnUser.findWithQuery(DBRavnUser.class, "Select * from DB_RAVN_USER where USER_STATUS=?", NotRegistered.toString());
        }
        Collections.sort(ravnUnRegisteredUserList, new Comparator<DBRavnUser>() {
            @Override
            public int compare(DBRavnUser o1, DBRavnUser o2) {
                return o1.getUserStatus().compareTo(o2.getUserStatus());
            }
        });
        return ravnUnRegisteredUserList;
    }

    public static List<IBinder> getPendingRequestFriends(boolean contactSecured) {
        Iterator<DBRavnUser> ravnUserIterator;
        if (contactSecured) {
            // Selects rows whose user_status is the literal text "PendingRequest", optionally
            // limited to secured contacts with contact_secured "1".
            ravnUserIterator = DBRavnUser.find(DBRavnUser.class, "contact_secured = ? and user_status = ? ", "1","PendingRequest").iterator();
        } else {
            ravnUserIterator = DBRavnUser.find(DBRavnUser.class, " user_status= ? ", "PendingRequest" ).iterator();
        }
        List<IBinder> ravnUserList = new ArrayList();

        while (ravnUserIterator.hasNext()) {
            DBRavnUser user = ravnUserIterator.next();
            // Only users outside the four request states are given a live Offline or Available
            // status. Every other user keeps its stored status.
            if (user.getUserStatus() != Blocked &&
                    user.getUserStatus() != PendingRequest &&
                    user.getUserStatus() != NotRegistered &&
                    user.getUserStatus() != SentRequest) {

                user.setUserStatus(Offline);
                List<RosterStatus> rosterStatusList = AppController.getInstance().getUserRosterStatusList();
                for (RosterStatus entry : rosterStatusList) {
                    String phoneNumber = Utils.getPlainJid(entry.getJid());

                    // Both the stored number and the plain JID are null-checked before equals, so
                    // rows or roster entries without them are skipped rather than matched.
                    if (user.getPhoneNumber() != null && phoneNumber != null && user.getPhoneNumber().equals(phoneNumber)) {
                        if (!entry.getStatus().name().equalsIgnoreCase("unavailable")) {
                            user.setUserStatus(Constants.UserStatus.Available);
                        }
                        break;
                    }
                }
            }

            // The signed-in user, identified by AppController's user id, is left out, as is any
            // row with a null phone number.
            if (user.getPhoneNumber() != null && !user.getPhoneNumber().equals(AppController.getInstance().getMyUserId())) {
                ravnUserList.add(user);
            }
        }

        return ravnUserList;
    }


    /**
     * Returns every contact or only the secured ones, unsorted and with stored statuses untouched.
     * Only rows with a non-empty phone number are kept.
     */
    public static List<DBRavnUser> getAllFriends(boolean contactSecured) {
        Iterator<DBRavnUser> ravnUserIterator;
        if (contactSecured) {
            ravnUserIterator = DBRavnUser.find(DBRavnUser.class, "contact_secured = ?", "1").iterator();
        } else {
            ravnUserIterator = DBRavnUser.findAll(DBRavnUser.class);
        }
        List<DBRavnUser> ravnUserList = new ArrayList<>();

        while (ravnUserIterator.hasNext()) {
            DBRavnUser ravnUser = ravnUserIterator.next();
            // Here the own account is recognised by the "ravn_jid" preference.
            // getPendingRequestFriends and getAllFriendsToUpdate use AppController's getMyUserId
            // instead.
            if (ravnUser != null && !TextUtils.isEmpty(ravnUser.getPhoneNumber()) && !ravnUser.getPhoneNumber().equals(Prefs.getPreferenceValue(AppController.getInstance().getApplicationContext(), "ravn_jid"))) {
                ravnUserList.add(ravnUser);
            }
        }
        return ravnUserList;
    }



    /**
     * Returns settled contacts, meaning those not in the four request states and not the signed-in
     * user, sorted by stored userStatus. Statuses are not refreshed from the roster here.
     */
    public static List<DBRavnUser> getAllFriendsToUpdate(boolean contactSecured) {
        Iterator<DBRavnUser> ravnUserIterator;
        if (contactSecured) {
            ravnUserIterator = DBRavnUser.find(DBRavnUser.class, "contact_secured = ?", "1").iterator();
        } else {
            ravnUserIterator = DBRavnUser.findAll(DBRavnUser.class);
        }
        List<DBRavnUser> ravnUserList = new ArrayList();

        while (ravnUserIterator.hasNext()) {
            DBRavnUser user = ravnUserIterator.next();

            // The empty if-body together with the else means null users and the four request
            // states fall through to continue. Only the remaining users reach the phone-number
            // check.
            if (user != null && user.getUserStatus() != Blocked &&
                     user.getUserStatus() != PendingRequest &&
                     user.getUserStatus() != NotRegistered &&
                     user.getUserStatus() != SentRequest) {
             }else {
                continue;
            }

            if (user.getPhoneNumber() != null && !user.getPhoneNumber().equals(AppController.getInstance().getMyUserId())) {
                ravnUserList.add(user);
            }
        }

        try {
            // Lists of zero or one entry skip the sort entirely.
            if(ravnUserList.size()>0) {
                Collections.sort(ravnUserList, new Comparator<DBRavnUser>() {
                    @Override
                    public int compare(DBRavnUser o1, DBRavnUser o2) {


                        // Pairs with a null element or null status compare as equal, so those
                        // users stay wherever the sort leaves them instead of throwing.
                        if (o1 != null && o2 != null && o1.getUserStatus() != null && o2.getUserStatus() != null) {
                            return o1.getUserStatus().compareTo(o2.getUserStatus());
                        } else {
                            return 0;
                        }
                    }
                });
            }
        } catch(Exception ex) {
            // a failed sort leaves the list unsorted
        }

        return ravnUserList;
    }


    public static List<IBinder> getChattedFriends(Boolean contactSecured, Context context) {
        // Lists users only, without groups, ordered by date so that the newest conversation comes
        // first.
        return getChattedFriends(contactSecured, false, true);
    }

    public static List<IBinder> getChattedFriends(Boolean contactSecured, boolean sorting) {
        // Lists users only. sorting picks date order when true and name order when false.
        return getChattedFriends(contactSecured, false, sorting);
    }

    /**
     * Lists users that have a latest communication message and a status of exactly 1, each stamped
     * with that message's date. When groups is true, every group is appended, with or without a
     * message. A group without a message has no date and sorts as the oldest.
     */
    public static List<IBinder> getChattedFriends(Boolean contactSecured, boolean groups, boolean sorting) {
        Iterator<DBRavnUser> ravnUserIterator;
        List<IBinder> ravnUserList = new ArrayList<IBinder>();

        if (contactSecured) {
            // Secured mode limits users to contact_secured "1". The same flag is passed on to
            // getGroupInfos so that groups are filtered in the same way.
            ravnUserIterator = DBRavnUser.find(DBRavnUser.class, "contact_secured = ?", "1").iterator();
        } else {
            ravnUserIterator = DBRavnUser.findAll(DBRavnUser.class);
        }

        while (ravnUserIterator.hasNext()) {
            DBRavnUser user = ravnUserIterator.next();
            // One latest-message query runs per contact row, so the cost grows with the number of
            // contacts. Users with no message are left out entirely.
            DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(user.getPhoneNumber());
            if (dbMessage != null) {
                user.date = dbMessage.getDate();

                // The date is stamped on the user before this check, so even users excluded here
                // keep the date on their in-memory object.
                if(user.getStatus() == 1)
                {
                    ravnUserList.add(user);
                }
            }
        }
        if (groups) {
            DBGroupInfo dbgroupinfo = new DBGroupInfo();
            Iterator<DBGroupInfo> groupInfoIterator = dbgroupinfo.getGroupInfos(contactSecured);
            while (groupInfoIterator.hasNext()) {
                DBGroupInfo groupInfo = groupInfoIterator.next();
                DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(groupInfo.getGroupId());
                if (dbMessage != null) {
                    groupInfo.setDate(dbMessage.getDate());
                }
                ravnUserList.add(groupInfo);
            }
        }
        // Lists of zero or one entry are returned in insertion order with no sort.
        if (ravnUserList.size() > 1) {
            if (sorting) {
                Collections.sort(ravnUserList, new Comparator<IBinder>() {
                    @Override
                    public int compare(IBinder o1, IBinder o2) {
                        return compareDates(o1.getDate(), o2.getDate());
                    }
                });
            } else {
                // Descending by name, then reversed, which gives ascending name order. For
                // example, "Bob" and "Amy" sort to Bob, Amy and come out as Amy, Bob.
                Collections.sort(ravnUserList, new Comparator<IBinder>() {
                    @Override
                    public int compare(IBinder o1, IBinder o2) {
                        return o2.getName().compareTo(o1.getName());
                    }
                });
            }
            Collections.reverse(ravnUserList);
        }

        return ravnUserList;
    }



    /**
     * Builds only the group part of getChattedFriends, with the same date or name ordering. When
     * groups is false the result is an empty list.
     */
    public static List<IBinder> getGroups(Boolean contactSecured, boolean groups, boolean sorting) {
        List<IBinder> ravnUserList = new ArrayList<IBinder>();


        // Every group is added. Groups without a message keep no date and sort last in date mode.
        if (groups) {
            DBGroupInfo dbgroupinfo = new DBGroupInfo();
            Iterator<DBGroupInfo> groupInfoIterator = dbgroupinfo.getGroupInfos(contactSecured);
            while (groupInfoIterator.hasNext()) {
                DBGroupInfo groupInfo = groupInfoIterator.next();
                DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(groupInfo.getGroupId());
                if (dbMessage != null) {
                    groupInfo.setDate(dbMessage.getDate());
                }
                ravnUserList.add(groupInfo);
            }
        }
        if (ravnUserList.size() > 1) {
            if (sorting) {
                Collections.sort(ravnUserList, new Comparator<IBinder>() {
                    @Override
                    public int compare(IBinder o1, IBinder o2) {
                        return compareDates(o1.getDate(), o2.getDate());
                    }
                });
            } else {
                Collections.sort(ravnUserList, new Comparator<IBinder>() {
                    @Override
                    public int compare(IBinder o1, IBinder o2) {
                        return o2.getName().compareTo(o1.getName());
                    }
                });
            }
            Collections.reverse(ravnUserList);
        }

        return ravnUserList;
    }


    public static List<IBinder> getRecentMessages(String senderId) {
        ArrayList<IBinder> list = new ArrayList<>();

        DBMessage.getAllMessageofNumber(senderId);

        return list;
    }


    /**
     * Like getChattedFriends, except that groups without a latest message are left out.
     */
    public static List<IBinder> getChattedFriendsForShare(Boolean contactSecured, boolean groups, boolean sorting) {
        Iterator<DBRavnUser> ravnUserIterator;
        List<IBinder> ravnUserList = new ArrayList<IBinder>();

        if (contactSecured) {
            ravnUserIterator = DBRavnUser.find(DBRavnUser.class, "contact_secured = ?", "1").iterator();
        } else {
            ravnUserIterator = DBRavnUser.findAll(DBRavnUser.class);
        }

        while (ravnUserIterator.hasNext()) {
            DBRavnUser user = ravnUserIterator.next();
            DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(user.getPhoneNumber());
            if (dbMessage != null) {
                user.date = dbMessage.getDate();

                if(user.getStatus() == 1)
                {
                    ravnUserList.add(user);
                }
            }
        }
        if (groups) {
            DBGroupInfo dbgroupinfo = new DBGroupInfo();
            Iterator<DBGroupInfo> groupInfoIterator = dbgroupinfo.getGroupInfos(contactSecured);
            while (groupInfoIterator.hasNext()) {
                DBGroupInfo groupInfo = groupInfoIterator.next();
                DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(groupInfo.getGroupId());
                // Groups are added only inside this branch, so every entry in this list has had a
                // date set from a message.
                if (dbMessage != null) {
                    groupInfo.setDate(dbMessage.getDate());
                    ravnUserList.add(groupInfo);
                }
            }
        }
        if (ravnUserList.size() > 1) {
            if (sorting) {
                Collections.sort(ravnUserList, new Comparator<IBinder>() {
                    @Override
                    public int compare(IBinder o1, IBinder o2) {
                        // Dates are compared directly here, without compareDates. This relies on
                        // the rule above that each entry has been given a message date, and the
                        // reversal gives newest first.
                        return o1.getDate().compareTo(o2.getDate());
                    }
                });
            } else {
                Collections.sort(ravnUserList, new Comparator<IBinder>() {
                    @Override
                    public int compare(IBinder o1, IBinder o2) {
                        return o2.getName().compareTo(o1.getName());
                    }
                });
            }
            Collections.reverse(ravnUserList);
        }

        return ravnUserList;
    }



    /**
     * Lists every contact with a latest message, whatever its status flag. Settled contacts are
     * given live roster presence, groups are optionally appended, and the list is ordered newest
     * first or by name.
     */
    public static List<IBinder> getStoriedFriends(Boolean contactSecured, boolean groups, boolean sorting) {
        Iterator<DBRavnUser> ravnUserIterator;
        List<IBinder> ravnUserList = new ArrayList<IBinder>();

        if (contactSecured) {
            ravnUserIterator = DBRavnUser.find(DBRavnUser.class, "contact_secured = ?", "1").iterator();
        } else {
            ravnUserIterator = DBRavnUser.findAll(DBRavnUser.class);
        }

        while (ravnUserIterator.hasNext()) {
            DBRavnUser user = ravnUserIterator.next();
            DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(user.getPhoneNumber());
            if (dbMessage != null) {
                user.date = dbMessage.getDate();

                if (user.getUserStatus() != Blocked &&
                        user.getUserStatus() != PendingRequest &&
                        user.getUserStatus() != NotRegistered &&
                        user.getUserStatus() != SentRequest) {

                    // build new statuses here
                    user.setUserStatus(Offline);

                    List<RosterStatus> rosterStatusList = AppController.getInstance().getUserRosterStatusList();
                    for (RosterStatus entry : rosterStatusList) {
                        if (user.getPhoneNumber().equals(Utils.getPlainJid(entry.getJid()))) {

                            if (!entry.getStatus().name().equalsIgnoreCase("unavailable")) {
                                user.setUserStatus(Constants.UserStatus.Available);
                            }

                            break;
                        }
                    }
                }


                ravnUserList.add(user);

            }
        }
        if (groups) {
            DBGroupInfo dbgroupinfo = new DBGroupInfo();
            Iterator<DBGroupInfo> groupInfoIterator = dbgroupinfo.getGroupInfos(contactSecured);
            while (groupInfoIterator.hasNext()) {
                DBGroupInfo groupInfo = groupInfoIterator.next();
                DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(groupInfo.getGroupId());
                if (dbMessage != null) {
                    groupInfo.setDate(dbMessage.getDate());
                }
                ravnUserList.add(groupInfo);
            }
        }


        // Unlike getChattedFriends, this sorts and reverses even lists of zero or one entry, which
        // leaves them unchanged.
        if (sorting) {
            Collections.sort(ravnUserList, new Comparator<IBinder>() {
                @Override
                public int compare(IBinder o1, IBinder o2) {
                    return compareDates(o1.getDate(), o2.getDate());
                }
            });
        } else {
            Collections.sort(ravnUserList, new Comparator<IBinder>() {
                @Override
                public int compare(IBinder o1, IBinder o2) {
                    return o2.getName().compareTo(o1.getName());
                }
            });
        }
        Collections.reverse(ravnUserList);

        return ravnUserList;
    }



    /**
     * Lists contacts that have a story message, stamped with that message's date and given live
     * presence when they are settled contacts. receiver picks the last viewed story over the last
     * story. onlyFriends picks date order over name order.
     */
    public static List<IBinder> getStoriesWithFriends(Boolean contactSecured, boolean groups, boolean onlyFriends, boolean receiver) {
        Iterator<DBRavnUser> ravnUserIterator;
        List<IBinder> ravnUserList = new ArrayList<IBinder>();

        if (contactSecured) {
            ravnUserIterator = DBRavnUser.find(DBRavnUser.class, "contact_secured = ?", "1").iterator();
        } else {
            ravnUserIterator = DBRavnUser.findAll(DBRavnUser.class);
        }

        while (ravnUserIterator.hasNext()) {
            DBRavnUser user = ravnUserIterator.next();
            DBMessage dbMessage;

            if (receiver) {
                dbMessage = DBMessage.lastStoryMessageViewed(user.getPhoneNumber());
            } else {
                dbMessage = DBMessage.lastStoryMessage(user.getPhoneNumber());
            }

            if (dbMessage != null) {
                user.date = dbMessage.getDate();

                if (user.getUserStatus() != Blocked &&
                        user.getUserStatus() != PendingRequest &&
                        user.getUserStatus() != NotRegistered &&
                        user.getUserStatus() != SentRequest) {

                    user.setUserStatus(Offline);

                    List<RosterStatus> rosterStatusList = AppController.getInstance().getUserRosterStatusList();
                    for (RosterStatus entry : rosterStatusList) {
                        // Roster entries that are null, have no status or have an empty JID are
                        // skipped, so they can neither match nor throw during the comparison.
                        if (entry == null || entry.getStatus() == null || TextUtils.isEmpty(entry.getJid())) {
                            continue;
                        }

                        if (user.getPhoneNumber().equals(Utils.getPlainJid(entry.getJid()))) {

                            if (entry.getStatus().name() != null && !entry.getStatus().name().equalsIgnoreCase("unavailable")) {
                                user.setUserStatus(Constants.UserStatus.Available);
                            }

                            break;
                        }
                    }
                }


                ravnUserList.add(user);

            }
        }


        // Every user here was added only after its date was set from a story message, which is
        // what the direct date comparison relies on.
        if (onlyFriends) {
            Collections.sort(ravnUserList, new Comparator<IBinder>() {
                @Override
                public int compare(IBinder o1, IBinder o2) {
                    return o1.getDate().compareTo(o2.getDate());
                }
            });
        } else {
            Collections.sort(ravnUserList, new Comparator<IBinder>() {
                @Override
                public int compare(IBinder o1, IBinder o2) {
                    return o2.getName().compareTo(o1.getName());
                }
            });
        }
        // The reversal turns the ascending date sort into newest first, and the descending name
        // sort into A-to-Z order.
        Collections.reverse(ravnUserList);

        return ravnUserList;
    }


    public boolean isaFriend() {
        return aFriend;
    }

    public void setaFriend(boolean aFriend) {
        this.aFriend = aFriend;
    }

    public static void deleteRecords() {
        // Removes every contact row in one statement, with no filter.
        executeQuery("DELETE FROM DB_RAVN_USER");
    }

    public static List<DBRavnUser> getAllUsers(String currentUser) {
        // SQL != never matches NULL, so a null currentUser returns no rows, and rows whose
        // PHONE_NUMBER is NULL are never returned.
        return DBRavnUser.findWithQuery(DBRavnUser.class, "Select * from DB_RAVN_USER where PHONE_NUMBER != ?", currentUser);
    }

    public static DBRavnUser getUserInfo(String senderId) {
        List<DBRavnUser> user = DBRavnUser.findWithQuery(DBRavnUser.class, "Select * from DB_RAVN_USER where PHONE_NUMBER = ?", senderId);
        // An unknown sender gives an empty list and therefore null. For duplicate matches the
        // first row returned wins.
        if (user.size() >= 1) {
            return user.get(0);
        }
        return null;
    }
}
