/*
 * Stores forwarded chat messages as Sugar ORM rows in the DB_FORWARDED_MESSAGE table and holds
 * every read, status update and delete the app runs on them. Each entity field maps to an
 * upper-snake-case column that the raw SQL strings name directly, so renaming a field means
 * editing every query that uses its column. The paged finders share one scheme: rows are fetched
 * newest-first by id in 15-row pages and then reversed. The delete helpers walk the matching rows
 * and also remove the linked DBFile and DBFileEncrypt records and their files on disk. Flags carry
 * each message's kind and progress (IS_STORY, IS_MY_MSG, SEEN, IS_VIEWED, DELIVERED, SENT), and
 * equality compares content fields rather than the row id.
 */
package com.app.rcn.database;

import android.content.Context;
import android.text.TextUtils;

import com.app.rcn.utils.ChatFragmentHandleInterface;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.google.common.collect.Iterators;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Each instance is one table row; SugarRecord supplies the numeric id, save, delete and the static
 * find, findWithQuery and executeQuery helpers that the methods below build on.
 */
public class DBForwardedMessage extends SugarRecord implements Serializable {


    /**
     * findBroadcastMessages filters on this column to collect one broadcast's rows.
     */
    private String broadcastId;

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    /**
     * getAllGroupChattedUser groups a number's rows on this column to get one row per distinct
     * value.
     */
    private String fromId;


    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    /**
     * Stored as IS_GROUP; the group cleanup method and the older-group-attachment sweep filter on
     * it.
     */
    private boolean isGroup;


    public String getBroadcastMessageId() {
        return broadcastMessageId;
    }

    public void setBroadcastMessageId(String broadcastMessageId) {
        this.broadcastMessageId = broadcastMessageId;
    }

    /**
     * findBroadcastMessages collapses rows that share this value into one. equals compares it, but
     * hashCode does not use it.
     */
    private String broadcastMessageId;


    public String getForwardFrom() {
        return forwardFrom;
    }

    public void setForwardFrom(String forwardFrom) {
        this.forwardFrom = forwardFrom;
    }

    /**
     * Only equals reads it; hashCode leaves it out, which keeps the two consistent because
     * hashCode may use fewer fields than equals.
     */
    private String forwardFrom;


    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Unique
    private String messageId;



    public String getMsg() {
        return msg;
    }



    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Holds the text body. updateChatFileUrl and updateChatFileStatusAndUrl overwrite it with a
     * file name, and the link finders scan it with LIKE patterns.
     */
    private String msg;



    public Date getDate() {
        return date;
    }



    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Sugar stores the Date as epoch milliseconds, which is why the three-day queries divide DATE
     * by 1000 before passing it to 'unixepoch'.
     */
    private Date date;

    /**
     * Defaults to false, so a received message built in memory counts as unread until
     * updateSeenStatus or updateChatSeenStatus writes SEEN = 1.
     */
    private boolean seen = false;

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isStory() {
        return isStory;
    }

    public void setIsViewed(boolean viewed) {
        this.isViewed = viewed;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public void setIsStory(boolean story) {
        this.isStory = story;
    }

    /**
     * Stored as IS_STORY; chat queries filter IS_STORY = 0 and story queries IS_STORY = 1, so the
     * flag splits the table into two sets.
     */
    private boolean isStory;


    public boolean isMyMsg() {
        return isMyMsg;
    }

    public void setMyMsg(boolean myMsg) {
        isMyMsg = myMsg;
    }

    /**
     * Unread counts and received-story listings filter IS_MY_MSG = 0, while own-story lookups such
     * as lastWeekStories and deletePreviousMessage use 1.
     */
    private boolean isMyMsg;


    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    /**
     * updateDeliveredStatus sets this to 1, locating the row by messageId.
     */
    private boolean delivered;

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    /**
     * Zero marks a row with no attachment. The delete helpers touch DBFile records only when the
     * value is above zero, and the link finders require FILE_ID = 0. Any other value is the DBFile
     * row id passed to DBFile.findById.
     */
    private long fileId;


    public Constants.MessageDeliveryStatus getSent() {
        return sent;
    }

    public void setSent(Constants.MessageDeliveryStatus sent) {
        this.sent = sent;
    }

    @Ignore
    String key = "KEY_PLACEHOLDER_";

    @Ignore
    String initVector = "RandomInitVector";

    /**
     * Sugar stores the enum by its name, so the raw SQL compares SENT with strings such as
     * "NotSent", "Retry" and Sent.name().
     */
    private Constants.MessageDeliveryStatus sent;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Acts as the conversation key: nearly every per-chat query, bulk update and bulk delete
     * selects rows by number.
     */
    private String number;

    public String getBroadcastId() {
        return broadcastId;
    }


    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    /**
     * Kept separate from seen: story queries use IS_VIEWED to split watched stories from unwatched
     * ones, and updateViewedStory sets it for a whole number.
     */
    private boolean isViewed;

    /**
     * getOlder72HoursReplyMessages sweeps non-story rows whose value is 'story_mime', and the
     * per-number link finder excludes 'story_mime', 'quote', 'Audio Call' and 'Video Call'.
     */
    private String mimeType;



    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Pages through one broadcast's rows, returning one row per broadcastMessageId. With fetch
     * true it reloads everything up to the page: page 3 gives LIMIT 45 OFFSET 0. With fetch false
     * it returns only that page: page 2 gives LIMIT 15 OFFSET 30. This method has no try/catch, so
     * query failures reach the caller.
     */
    public static List<DBForwardedMessage> findBroadcastMessages(int page, String broadcastID, boolean fetch) {

        int limit = 15;

        if(fetch){
            if(page > 0){
                limit = limit * page;
            } else {
                limit = 15;
            }
        }

        int offset = 0;

        if(!fetch){
            offset = page*limit;
        }


        List<DBForwardedMessage> dbMessages;

        // Sorting by id descending makes LIMIT and OFFSET count back from the newest row. GROUP BY
        // keeps a single row for each broadcastMessageId.
        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class,"SELECT * FROM DB_FORWARDED_MESSAGE WHERE  BROADCAST_ID = ? group by BROADCAST_MESSAGE_ID ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset, broadcastID);
        // Reversing puts the page in oldest-to-newest order. A list of zero or one row needs no
        // reversal.
        if (dbMessages != null && dbMessages.size() > 1) {
            Collections.reverse(dbMessages);
        }

        return dbMessages;
    }

    /**
     * Uses the same limit and offset arithmetic as findBroadcastMessages, restricted to non-story
     * rows of the number whose SEEN flag is 1. Any exception is swallowed and the method returns
     * null, so callers must handle null as well as an empty list.
     */
    public static List<DBForwardedMessage> findMessages(int page, String number, boolean fetch) {
        List<DBForwardedMessage> dbMessages = null;

        int limit = 15;

        if(fetch){
            if(page > 0){
                limit = limit * page;
            } else {
                limit = 15;
            }
        }

        int offset = 0;

        if(!fetch){
            offset = page*limit;
        }
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 0 AND SEEN = 1 ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset, number);
            if (dbMessages != null && dbMessages.size() > 1) {
                Collections.reverse(dbMessages);
            }
        } catch (Exception e) {
        }
        return dbMessages;
    }

    /**
     * Pages received non-story rows of the number dated before lastChatMessageDate. That value is
     * bound as a string and compared with the stored DATE column. The method shares findMessages'
     * paging and its null-on-error contract.
     */
    public static List<DBForwardedMessage> findChatUserMessages(int page, String number, boolean fetch, String lastChatMessageDate) {
        List<DBForwardedMessage> dbMessages = null;

        int limit = 15;

        if(fetch){
            if(page > 0){
                limit = limit * page;
            } else {
                limit = 15;
            }
        }

        int offset = 0;

        if(!fetch){
            offset = page*limit;
        }
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 0 AND IS_MY_MSG = 0 AND DATE < ? ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset, number, lastChatMessageDate);
            if (dbMessages != null && dbMessages.size() > 1) {
                Collections.reverse(dbMessages);
            }
        } catch (Exception e) {
        }
        return dbMessages;
    }


    /**
     * Returns the story rows attached to the file id. When there is more than one row, it reverses
     * whatever order the query returned. It returns null if the query throws.
     */
    public static List<DBForwardedMessage> findStoryMessage(long fileId) {
        List<DBForwardedMessage> dbMessages = null;

        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE FILE_ID = ? AND IS_STORY = 1", String.valueOf(fileId));
            if (dbMessages != null && dbMessages.size() > 1) {
                Collections.reverse(dbMessages);
            }
        } catch (Exception e) {
        }
        return dbMessages;
    }

    /**
     * Returns received, seen, non-story rows of the number, paged like the other finders. With
     * fetch true and page 0, the limit falls back to a single 15-row page.
     */
    public static List<DBForwardedMessage> findChatUserMessages(int page, String number, boolean fetch) {
        List<DBForwardedMessage> dbMessages = null;

        int limit = 15;

        if(fetch){
            if(page > 0){
                limit = limit * page;
            } else {
                limit = 15;
            }
        }

        int offset = 0;

        if(!fetch){
            offset = page*limit;
        }
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 0 AND IS_MY_MSG = 0 AND SEEN = 1 ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset, number);
            if (dbMessages != null && dbMessages.size() > 1) {
                Collections.reverse(dbMessages);
            }
        } catch (Exception e) {
        }
        return dbMessages;
    }

    /**
     * Uses the same paging for non-story rows with IS_MY_MSG = 1, whatever their seen state.
     */
    public static List<DBForwardedMessage> findMyMessages(int page, String number, boolean fetch) {
        List<DBForwardedMessage> dbMessages = null;

        int limit = 15;

        if(fetch){
            if(page > 0){
                limit = limit * page;
            } else {
                limit = 15;
            }
        }

        int offset = 0;

        if(!fetch){
            offset = page*limit;
        }
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 0 AND IS_MY_MSG = 1 ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset, number);
            if (dbMessages != null && dbMessages.size() > 1) {
                Collections.reverse(dbMessages);
            }
        } catch (Exception e) {
        }
        return dbMessages;
    }


    /**
     * Returns paged received non-story rows still at SEEN = 0. With fetch false and page 1, it
     * skips the 15 newest unread rows and returns the next 15.
     */
    public static List<DBForwardedMessage> findUnreadMessages(int page, String number, boolean fetch) {
        List<DBForwardedMessage> dbMessages = null;

        int limit = 15;

        if(fetch){
            if(page > 0){
                limit = limit * page;
            } else {
                limit = 15;
            }
        }

        int offset = 0;

        if(!fetch){
            offset = page*limit;
        }
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 0 AND SEEN = 0 AND IS_MY_MSG = 0 ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset, number);
            if (dbMessages != null && dbMessages.size() > 1) {
                Collections.reverse(dbMessages);
            }
        } catch (Exception e) {
        }
        return dbMessages;
    }

    /**
     * Uses the same filter as findUnreadMessages but with no LIMIT or OFFSET, so it returns all
     * unread received rows of the number, oldest first after the reversal.
     */
    public static List<DBForwardedMessage> findAllUnreadMessages(int page, String number, boolean fetch) {
        List<DBForwardedMessage> dbMessages = null;

        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 0 AND SEEN = 0 AND IS_MY_MSG = 0 ORDER BY id DESC ", number);
            if (dbMessages != null && dbMessages.size() > 1) {
                Collections.reverse(dbMessages);
            }
        } catch (Exception e) {
        }
        return dbMessages;
    }

    /**
     * Collects non-story rows across all conversations whose SENT name is NotSent or Retry. There
     * is no try/catch, so errors reach the caller.
     */
    public static List<DBForwardedMessage> findNotSentMessages() {
        List<DBForwardedMessage> dbMessages = null;
        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE (sent = ? OR sent = ?) AND IS_STORY = 0", "NotSent", "Retry");
        return dbMessages;
    }

    /**
     * Applies the same NotSent-or-Retry filter, narrowed to one number.
     */
    public static List<DBForwardedMessage> findSpecificUserNotSentMessages(String number) {
        List<DBForwardedMessage> dbMessages = null;
        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND (sent = ? OR sent = ?) AND IS_STORY = 0", number,"NotSent", "Retry");
        return dbMessages;
    }

    /**
     * Returns story rows whose date falls three or more calendar days back. DATE / 1000 converts
     * milliseconds to seconds, and comparing date() strings works by whole UTC days. For example,
     * at 00:01 on day D, a row from 23:59 on day D-3 already matches, about 48 hours after it was
     * written.
     */
    public static List<DBForwardedMessage> getOlder72HoursMessages()
    {
        List<DBForwardedMessage> dbMessages = null;
        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = 1 " +
                "AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')");

        return dbMessages;
    }

    /**
     * Applies the same whole-day cutoff to non-story rows whose MIME_TYPE is exactly 'story_mime'.
     */
    public static List<DBForwardedMessage> getOlder72HoursReplyMessages()
    {
        List<DBForwardedMessage> dbMessages = null;
        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = 0 AND MIME_TYPE = 'story_mime' " +
                "AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')");

        return dbMessages;
    }

    /**
     * Applies the same cutoff to non-story group rows that carry an attachment (FILE_ID != 0).
     */
    public static List<DBForwardedMessage> getOlder72HoursGroupMessages()
    {
        List<DBForwardedMessage> dbMessages = null;
        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = 0 AND IS_GROUP = 1 AND FILE_ID != 0 " +
                "AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')");

        return dbMessages;
    }

    /**
     * Applies the same cutoff to non-story rows still marked NotSent; rows at Retry are not
     * returned here.
     */
    public static List<DBForwardedMessage> getExpiredUndeliveredMessages()
    {
        List<DBForwardedMessage> dbMessages = null;
        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE sent = ? AND IS_STORY = 0 " +
                "AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')", "NotSent");

        return dbMessages;
    }


    /**
     * Removes story rows past the same whole-day cutoff. Their DBFile records and files on disk
     * are left alone.
     */
    public static List<DBForwardedMessage> deleteStoryMessageAfter72HoursMessages()
    {
        List<DBForwardedMessage> dbMessages = null;
        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "DELETE FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = 1 " +
                "AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')");

        return dbMessages;
    }



    /**
     * Checks whether a non-story row exists just beyond the given number of 15-row pages. For
     * example, page 2 probes OFFSET 30 with LIMIT 1 and returns true only if a 31st-newest row
     * exists. Seen and unseen rows count alike, and query errors reach the caller.
     */
    public static boolean hasMoreMessage(int page, String number) {

        List<DBForwardedMessage> dbMessages;

        dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? " +
                "AND IS_STORY = 0 ORDER BY id DESC LIMIT 1 OFFSET " + page * 15, number);

        if (dbMessages.size() >= 1)
            return true;
        else
            return false;
    }

    /**
     * Returns the newest row of the number by id, stories included, or null when the number has no
     * rows.
     */
    public static DBForwardedMessage lastMessage(String number) {
        List<DBForwardedMessage> dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? ORDER BY id DESC LIMIT 1  ", number);
        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1)
            message = dbMessages.get(0);
        return message;
    }


    /**
     * Returns received story rows of the number, one per FILE_ID. Errors go to
     * Utils.reportException and the method returns null.
     */
    public static List<DBForwardedMessage> getAllStoryMessage(String number) {

        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 1 AND IS_MY_MSG = 0 group by FILE_ID", number);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }
        return dbMessages;
    }

    /**
     * Returns every row with the given file id, story or not. The id is passed as a string.
     */
    public static List<DBForwardedMessage> getAllStoryMessagesFromFileId(String s) {

        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE FILE_ID = ?", s);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }
        return dbMessages;
    }


    /**
     * Returns every received story row across all numbers, or null if the query fails.
     */
    public static List<DBForwardedMessage> getAllStoryMessages() {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = 1 AND IS_MY_MSG = 0");
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }
        return dbMessages;
    }

    /**
     * Returns received story rows still at IS_VIEWED = 0. getAllStoryViewedMessages below is its
     * mirror for IS_VIEWED = 1.
     */
    public static List<DBForwardedMessage> getAllStoryUnViewedMessages() {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = 1 AND IS_MY_MSG = 0 AND IS_VIEWED = 0");
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }
        return dbMessages;
    }

    public static List<DBForwardedMessage> getAllStoryViewedMessages() {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = 1 AND IS_MY_MSG = 0 AND IS_VIEWED = 1");
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }
        return dbMessages;
    }


    /**
     * Returns the newest received, unviewed story row of the number. It returns null when no such
     * row exists or the query fails.
     */
    public static DBForwardedMessage lastStoryMessage(String number) {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 1 AND IS_MY_MSG = 0 AND IS_VIEWED = 0 ORDER BY id DESC LIMIT 1  ", number);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1){
            message = dbMessages.get(0);
        }

        return message;
    }



    /**
     * Looks up a row by its unique MESSAGE_ID and returns the first match or null.
     */
    public static DBForwardedMessage getMessageByMessageId(String msgId) {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE MESSAGE_ID = ?", msgId);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1){
            message = dbMessages.get(0);
        }

        return message;
    }

    /**
     * Returns the first story row for the file id. LIMIT 1 is used without ORDER BY, so SQLite
     * picks which row to return when several match.
     */
    public static DBForwardedMessage getMessageByFileId(String fileID) {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE FILE_ID = ? AND IS_STORY = 1 LIMIT 1  ", fileID);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1){
            message = dbMessages.get(0);
        }

        return message;
    }

    /**
     * Looks up a row by its Sugar row id, given as a string. getMessageFromId does the same with a
     * long through findById.
     */
    public static DBForwardedMessage getMessageById(String id) {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE ID = ? LIMIT 1  ", id);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1){
            message = dbMessages.get(0);
        }

        return message;
    }

    /**
     * Works like getMessageByMessageId but also requires IS_STORY = 1.
     */
    public static DBForwardedMessage getStoryMessageById(String messageID) {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE MESSAGE_ID = ? AND IS_STORY = 1 LIMIT 1  ", messageID);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1){
            message = dbMessages.get(0);
        }

        return message;
    }


    /**
     * Groups the number's rows by FROM_ID, giving one row per distinct fromId value, or null on
     * error.
     */
    public static List<DBForwardedMessage> getAllGroupChattedUser(String number) {

        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE NUMBER = ? group by FROM_ID", number);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }
        return dbMessages;
    }

    /**
     * Returns the first row for the file id with no story filter, or null.
     */
    public static DBForwardedMessage getMessagefromFileId(String fileId) {

        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE FILE_ID = ?", fileId);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1){
            message = dbMessages.get(0);
        }

        return message;
    }

    /**
     * Returns story rows of either direction still at SEEN = 0.
     */
    public static List<DBForwardedMessage> getAllUnSeenStoryMessage() {

        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = 1 AND SEEN = 0 ");
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }
        return dbMessages;
    }

    /**
     * Returns the newest received story row of the number that has IS_VIEWED = 1, or null.
     */
    public static DBForwardedMessage lastStoryMessageViewed(String number) {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE" +
                    " number = ? AND IS_STORY = 1 AND IS_MY_MSG = 0 AND IS_VIEWED = 1 ORDER BY id DESC LIMIT 1  ",
                    number);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1)
            message = dbMessages.get(0);

        return message;
    }

    /**
     * Returns own story rows dated at or after dateStr, one per FILE_ID, newest id first. It
     * returns null both when nothing matches and when the query fails, and never returns an empty
     * list.
     */
    public static List<DBForwardedMessage> lastWeekStories(String dateStr) {
        List<DBForwardedMessage> dbMessages = null;
        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE" +
                            " WHERE date >= ? AND IS_MY_MSG = 1 AND IS_STORY = 1 group by FILE_ID ORDER BY id DESC ",
                    dateStr);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbMessages == null) {
            return null;
        }

        if (dbMessages.size() <= 0)
            return null;

        return dbMessages;
    }

    /**
     * Counts received, unseen, non-story rows by draining a lazy iterator instead of building a
     * list. Iterators.size consumes the iterator, and query errors reach the caller.
     */
    public static int unReadMessageCount(String number) {
        int size = 0;

        Iterator<DBForwardedMessage> p = DBForwardedMessage.findWithQueryAsIterator(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE" +
                        " WHERE number = ? AND IS_MY_MSG = 0 AND SEEN = 0 AND IS_STORY = 0",
                number);

        size = Iterators.size(p);

        if (size < 1)
            size = 0;

        return size;
    }

    /**
     * Uses the same filter as unReadMessageCount but loads a full list. It returns false if the
     * query throws, so an error reads the same as having no unread messages.
     */
    public static boolean hasUnReadMessage(String number){
        int count = 0;
        try {
            List<DBForwardedMessage> dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND SEEN = 0 AND IS_STORY = 0 AND IS_MY_MSG = 0",number);
            count = dbMessages.size();
        } catch (Exception e){
            return false;
        }

        if(count > 0)
            return true;
        else
            return false;
    }

    /**
     * Deletes one row by its numeric id, given as a string. Attachment records and files remain.
     */
    public static void deleteMessage(String id) {
        DBForwardedMessage.executeQuery("DELETE FROM DB_FORWARDED_MESSAGE WHERE ID = ?", id);
    }

    /**
     * Removes every row carrying the given number, stories included, in a single statement. No
     * files are deleted.
     */
    public static void deleteUserMessage(String id) {
        DBFile.executeQuery("DELETE FROM DB_FORWARDED_MESSAGE WHERE NUMBER = ?", id);
    }

    /**
     * Writes the given status text into SENT for the matching MESSAGE_ID. The not-sent finders
     * compare against enum names, so the value must be a name such as NotSent or Retry for those
     * finders to see the row.
     */
    public static void updateChatFileStatus(String id, String sent) {
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET SENT = ? WHERE MESSAGE_ID = ?", sent, id);
    }

    /**
     * Sets the status and replaces MSG with the file name in one statement, matched by MESSAGE_ID.
     */
    public static void updateChatFileStatusAndUrl(String id, String sent, String filename) {
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET SENT = ?, MSG = ? WHERE MESSAGE_ID = ?", sent, filename, id);
    }

    /**
     * Concatenates the two enum values' string forms into the SQL. Every row whose SENT differs
     * from the sent value becomes notSent, stories included. Rows with a NULL SENT are left as
     * they are, because NULL != x is not true in SQL.
     */
    public static void setAllInProcessMessagesToNotSent(Constants.MessageDeliveryStatus notSent, Constants.MessageDeliveryStatus sent) {
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET SENT = '" + notSent + "' WHERE SENT != '" + sent + "'");
    }

    /**
     * Replaces only MSG, matched by MESSAGE_ID, and leaves the status unchanged.
     */
    public static void updateChatFileUrl(String id, String filename) {
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET MSG = ? WHERE MESSAGE_ID = ?", filename, id);
    }

    /**
     * Marks every row of the number as seen, stories included, which brings unReadMessageCount for
     * that number to zero.
     */
    public static void updateChatSeenStatus(String number) {
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET seen = 1 WHERE number = ?", number);
    }


    /**
     * Writes Sent.name(), so the stored text matches what Sugar writes when it saves the enum
     * field.
     */
    public static void updateSentStatus(String messageId) {
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET SENT = '" + Constants.MessageDeliveryStatus.Sent.name() + "' WHERE MESSAGE_ID = ?", messageId);
    }

    /**
     * Sets SEEN for one row chosen by MESSAGE_ID, unlike updateChatSeenStatus, which covers a
     * whole number.
     */
    public static void updateSeenStatus(String messageId) {
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET seen = 1 WHERE MESSAGE_ID = ?", messageId);
    }

    /**
     * Sets DELIVERED for one row chosen by MESSAGE_ID.
     */
    public static void updateDeliveredStatus(String messageId) {
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET delivered = 1 WHERE MESSAGE_ID = ?", messageId);
    }

    //update viewed status for story
    public static void updateViewedStory(String id) {
        // Sets IS_VIEWED = 1 on every row of the number with no IS_STORY filter. The argument is
        // matched against number, not against a row id.
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET IS_VIEWED = 1 WHERE number = ?", id);
    }

    public static void updateSeenStory(String id) {
        // Sets SEEN = 1 with the same whole-number scope as updateViewedStory.
        DBForwardedMessage.executeQuery("UPDATE DB_FORWARDED_MESSAGE SET SEEN = 1 WHERE number = ?", id);
    }


    /**
     * Deletes every non-story row of the number together with its attachment. For each row with a
     * file id above zero, it removes the plain file, then the DBFileEncrypt thumbnail, encrypted
     * copy and record, then the DBFile record, and finally the message row. cfhi.selected(true)
     * fires once after the loop, even when there were no rows. Query errors reach the caller, and
     * a failure partway leaves earlier rows already deleted.
     */
    public static void deleteAllMessageofNumberFromContactDetails(Context context, String number, ChatFragmentHandleInterface cfhi) {

        List<DBForwardedMessage> dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE" +
                " number = ? AND IS_STORY = 0", number);

        for (DBForwardedMessage aDbMessage : dbMessages) {
            long fileId = aDbMessage.getFileId();
            // Zero marks a row with no attachment, so such rows go straight to their own delete.
            if (fileId > 0) {

                DBFile dbFile = DBFile.findById(DBFile.class, fileId);

                if (dbFile != null) {

                    String localFileName = dbFile.getName();

                    // getFullPath may return null; in that case no file is removed, but the
                    // records are still deleted.
                    String filePath = FileUtils.getFullPath(context, localFileName);
                    if(filePath != null){
                        File file = new File(filePath);
                        if (file.exists())
                            file.delete();
                    }

                    // DBFileEncrypt is looked up with the file id as a string. Each path is
                    // checked with isEmpty because either one may be absent.
                    DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(fileId));
                    if(dbFileEncrypt != null){
                        String thumbPath = dbFileEncrypt.getThumbPath();
                        String filePathEncrypt = dbFileEncrypt.getEncryptedFilePath();

                        if (!TextUtils.isEmpty(thumbPath)){
                            File thumbFile = new File(thumbPath);
                            if (thumbFile.exists())
                                thumbFile.delete();
                        }

                        if (!TextUtils.isEmpty(filePathEncrypt)){
                            File encryptFile = new File(filePathEncrypt);
                            if (encryptFile.exists())
                                encryptFile.delete();
                        }

                        // The encrypted-file record is deleted only after its paths have been read
                        // and the files removed, because the record is the only place those paths
                        // are kept here.
                        dbFileEncrypt.delete();
                    }





                    dbFile.delete();
                }
            }
            // The message row is deleted whether or not a DBFile record was found for it.
            aDbMessage.delete();
        }
        cfhi.selected(true);
    }

    /**
     * Performs the same cleanup as deleteAllMessageofNumberFromContactDetails, covering the plain
     * file, the encrypted copies and all three kinds of record, but without the callback.
     */
    public static void deleteAllMessageOfNumberFromGlobalGroup(Context context, String number) {

        List<DBForwardedMessage> dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE" +
                " number = ? AND IS_STORY = 0", number);

        for (DBForwardedMessage aDbMessage : dbMessages) {
            long fileId = aDbMessage.getFileId();
            if (fileId > 0) {

                DBFile dbFile = DBFile.findById(DBFile.class, fileId);

                if (dbFile != null) {

                    String localFileName = dbFile.getName();

                    String filePath = FileUtils.getFullPath(context, localFileName);
                    if(filePath != null){
                        File file = new File(filePath);
                        if (file.exists())
                            file.delete();
                    }

                    DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(fileId));
                    if(dbFileEncrypt != null){
                        String thumbPath = dbFileEncrypt.getThumbPath();
                        String filePathEncrypt = dbFileEncrypt.getEncryptedFilePath();

                        if (!TextUtils.isEmpty(thumbPath)){
                            File thumbFile = new File(thumbPath);
                            if (thumbFile.exists())
                                thumbFile.delete();
                        }


                        if (!TextUtils.isEmpty(filePathEncrypt)){
                            File encryptFile = new File(filePathEncrypt);
                            if (encryptFile.exists())
                                encryptFile.delete();
                        }

                        dbFileEncrypt.delete();
                    }

                    dbFile.delete();
                }
            }
            aDbMessage.delete();
        }
    }


    /**
     * Restricts the cleanup to the number's non-story group rows and removes only the plain file
     * and the DBFile record; DBFileEncrypt entries and their files are not touched. The callback
     * fires once after the loop.
     */
    public static void deleteAllMessageofGroupFromContactDetails(Context context, String number, ChatFragmentHandleInterface cfhi) {

        List<DBForwardedMessage> dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE" +
                " number = ? AND IS_STORY = 0" + " AND IS_GROUP = 1", number);

        for (DBForwardedMessage aDbMessage : dbMessages) {
            long fileId = aDbMessage.getFileId();
            if (fileId > 0) {

                DBFile dbFile = DBFile.findById(DBFile.class, fileId);

                if (dbFile != null) {

                    String localFileName = dbFile.getName();

                    String filePath = FileUtils.getFullPath(context, localFileName);
                    if(filePath != null){
                        File file = new File(filePath);
                        if (file.exists())
                            file.delete();
                    }

                    dbFile.delete();
                }
            }
            aDbMessage.delete();
        }
        cfhi.selected(true);
    }

    /**
     * Deletes the number's non-story rows along with each plain file and DBFile record. It does no
     * encrypted-file cleanup and has no callback.
     */
    public static void deleteAllMessageofNumber(Context context, String number) {

        List<DBForwardedMessage> dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE" +
                " number = ? AND IS_STORY = 0", number);

        for (DBForwardedMessage aDbMessage : dbMessages) {
            long fileId = aDbMessage.getFileId();
            if (fileId > 0) {

                DBFile dbFile = DBFile.findById(DBFile.class, fileId);

                if (dbFile != null) {

                    String localFileName = dbFile.getName();

                    String filePath = FileUtils.getFullPath(context, localFileName);
                    if(filePath != null){
                        File file = new File(filePath);
                        if (file.exists())
                            file.delete();
                    }

                    dbFile.delete();
                }
            }
            aDbMessage.delete();
        }
    }

    /**
     * Deletes each loaded row with its DBFile record and local file, using the same per-row steps
     * as deleteAllMessageofNumber. Failures go to Utils.reportException instead of being thrown.
     */
    public static void deleteLastStoryMessageOfNumber(Context context, String number) {
        try {
            List<DBForwardedMessage> dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "" +
                            "SELECT * FROM DB_Message WHERE number = ? AND IS_STORY = 1 AND IS_MY_MSG = 0",
                    number);

            if (dbMessages != null) {
                for (DBForwardedMessage aDbMessage : dbMessages) {
                    long fileId = aDbMessage.getFileId();
                    if (fileId > 0) {

                        DBFile dbFile = DBFile.findById(DBFile.class, fileId);

                        if (dbFile != null) {

                            String localFileName = dbFile.getName();

                            String filePath = FileUtils.getFullPath(context, localFileName);
                            if(filePath != null){
                                File file = new File(filePath);
                                if (file.exists())
                                    file.delete();
                            }

                            dbFile.delete();
                        }
                    }
                    aDbMessage.delete();
                }
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }


    /**
     * Deletes, one by one through Sugar, the rows matching the file id with IS_STORY = 1 and
     * IS_MY_MSG = 1. Their DBFile records and files are left in place.
     */
    public static void deletePreviousMessage(Context context, String fileId) {
        try {
            List<DBForwardedMessage> dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_Message WHERE IS_STORY = 1 AND FILE_ID = ? AND IS_MY_MSG = 1", fileId);
            if (dbMessages != null) {
                for (DBForwardedMessage aDbMessage : dbMessages) {
                    aDbMessage.delete();
                }
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }


    /**
     * Fetches a row by its numeric Sugar id through findById.
     */
    public static DBForwardedMessage getMessageFromId(long messageId) {
        return findById(DBForwardedMessage.class, messageId);
    }

    /**
     * Returns a list even though MESSAGE_ID is unique, so the list holds at most one row.
     */
    public static List<DBForwardedMessage> getMessageFromMessageId(String messageId) {
        return find(DBForwardedMessage.class, "MESSAGE_ID = ?", messageId);
    }

    /**
     * Returns non-story rows with no attachment whose text contains http and does not contain .png
     * or .gif, across all numbers, newest DATE first.
     */
    public static List<DBForwardedMessage> findAllLinkMessages() {
        return find(DBForwardedMessage.class, "FILE_ID = 0 AND MSG LIKE '%http%' AND MSG NOT LIKE '%.png%' AND MSG NOT LIKE '%.gif%' AND IS_STORY = 0", null, null, "DATE DESC", null);
    }

    /**
     * Keeps a number's attachment-free, non-story rows whose text contains http, Http or www and
     * no image extension, newest first. Rows with a NULL MIME_TYPE fail the NOT LIKE tests, so
     * only rows that carry a mime type can match.
     */
    public static List<DBForwardedMessage> findAllLinkMessages(String number) {
        return find(DBForwardedMessage.class, "FILE_ID = 0 AND number = ? AND MSG NOT LIKE '%.png%' AND MSG NOT LIKE '%.jpg%'"
                + "AND MSG NOT LIKE '%.jpeg%' AND MSG NOT LIKE '%.gif%' AND MSG NOT LIKE '@@@@@' AND MIME_TYPE NOT LIKE 'story_mime' AND MIME_TYPE NOT LIKE 'quote' AND MIME_TYPE NOT LIKE 'Audio Call' AND MIME_TYPE NOT LIKE 'Video Call' AND IS_STORY = 0 AND (MSG LIKE '%http%' OR MSG LIKE '%Http%' OR MSG LIKE '%www%')", new String[]{number}, null, "DATE DESC", null);
    }

    /**
     * Offers a narrower link query: rows of the number with a NULL mime_type, no attachment and
     * www in the text, newest DATE first.
     */
    public static List<DBForwardedMessage> linkMessages(String number) {
        return find(DBForwardedMessage.class, "number = ? AND mime_type IS NULL AND FILE_ID = 0 AND MSG LIKE '%www%'", new String[]{number}, null, "DATE DESC", null);
    }

    /**
     * Returns every row of the number, stories included, in Sugar's default order.
     */
    public static List<DBForwardedMessage> getAllMessageofNumber(String number) {
        return find(DBForwardedMessage.class, "number = ?", number);
    }

    /**
     * Returns the newest non-story row of the number by id, or null when there is none or the
     * query throws.
     */
    public static DBForwardedMessage getLatestCommunicationMessage(String number) {
        List<DBForwardedMessage> dbMessages;

        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 0 ORDER BY ID DESC LIMIT 1", number);
        } catch (Exception e) {
            return null;
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1)
            message = dbMessages.get(0);

        return message;
    }

    /**
     * Returns the newest story row of the number in either direction, or null.
     */
    public static DBForwardedMessage getLatestStoryMessage(String number) {
        List<DBForwardedMessage> dbMessages;

        try {
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE number = ? AND IS_STORY = 1 ORDER BY ID DESC LIMIT 1", number);
        } catch (Exception e) {
            return null;
        }

        if (dbMessages == null) {
            return null;
        }

        DBForwardedMessage message = null;
        if (dbMessages.size() >= 1)
            message = dbMessages.get(0);

        return message;
    }

    /**
     * Returns the newest row in the whole table by id, with no filter on number or story.
     */
    public static DBForwardedMessage getLatestCommunicationMessage() {

        return Select.from(DBForwardedMessage.class).orderBy("id DESC").first();
    }

    /**
     * Empties the table in one statement; DBFile records and files on disk stay.
     */
    public static void deleteRecords() {
        DBForwardedMessage.executeQuery("DELETE FROM DB_FORWARDED_MESSAGE");
    }


    /**
     * Encrypts with AES in CBC mode with PKCS5 padding and returns Base64 text. The key's UTF-8
     * bytes must be 16, 24 or 32 long and the IV's exactly 16, or init throws. Any exception is
     * printed and turns into a null return. The plain text is converted with getBytes() in the
     * platform default charset. Each result is also printed to standard output.
     */
    public String encrypt(String key, String initVector, String value) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal(value.getBytes());
            System.out.println("encrypted string: "
                    + Base64.encodeBase64String(encrypted));

            return Base64.encodeBase64String(encrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses encrypt: it Base64-decodes the input, runs doFinal with the same key and IV, and
     * builds the String in the default charset. A wrong key, wrong IV or damaged input makes
     * doFinal throw, and the method returns null.
     */
    public String decrypt(String key, String initVector, String encrypted) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] original = cipher.doFinal(Base64.decodeBase64(encrypted));

            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static void main(String[] args) {
    }

    /**
     * With a null where clause and null arguments, find returns every row of the table.
     */
    public static List<DBForwardedMessage> getAllMessages() {
        return find(DBForwardedMessage.class, null, null);
    }

    /**
     * Returns one non-story row per NUMBER, with groups ordered by id descending; the string "0"
     * is bound to IS_STORY. It returns null if the query throws.
     */
    public static List<DBForwardedMessage> getAllLatestMessages() {
        List<DBForwardedMessage> dbMessages = null;
        try {
            String args[] = {
                    "0"
            };
            dbMessages = DBForwardedMessage.findWithQuery(DBForwardedMessage.class, "SELECT * FROM DB_FORWARDED_MESSAGE WHERE IS_STORY = ? group by NUMBER ORDER BY ID DESC", args);
        } catch (Exception e) {

        }

        if (dbMessages == null) {
            return null;
        }

        return dbMessages;
    }

    /**
     * Matches only objects of exactly the same class. Strings, date and the enum are compared
     * null-safely by reference or equals, and the flags and fileId are compared directly. The row
     * id is not compared, so two saved rows with identical content are equal. Any field mismatch
     * falls out of the nested ifs with isEqual still false.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (this == o) {
            isEqual = true;
        } else if ((o == null) || (o.getClass() != this.getClass())) {
            isEqual = false;
        } else {

            DBForwardedMessage dbForwardMessage = (DBForwardedMessage) o;
            if ((this.msg == dbForwardMessage.getMsg()) || ((this.msg != null) && (this.msg.equals(dbForwardMessage.getMsg())))) {
                if ((this.forwardFrom == dbForwardMessage.getForwardFrom()) || ((this.forwardFrom!= null) && (this.forwardFrom.equals(dbForwardMessage.getForwardFrom())))) {
                    if ((this.date == dbForwardMessage.getDate()) || ((this.date != null) && (this.date.equals(dbForwardMessage.getDate())))) {
                        if ((this.seen == dbForwardMessage.isSeen()) &&
                                (this.isMyMsg == dbForwardMessage.isMyMsg()) &&
                                (this.delivered == dbForwardMessage.isDelivered()) &&
                                (this.fileId == dbForwardMessage.getFileId()) &&
                                (this.isGroup == dbForwardMessage.isGroup()) &&
                                ((this.messageId == dbForwardMessage.getMessageId()) || ((this.messageId != null) && (this.messageId.equals(dbForwardMessage.getMessageId())))) &&
                                ((this.broadcastId == dbForwardMessage.getBroadcastId()) || ((this.broadcastId != null) && (this.broadcastId.equals(dbForwardMessage.getBroadcastId())))) &&
                                ((this.broadcastMessageId == dbForwardMessage.getBroadcastMessageId()) || ((this.broadcastMessageId != null) && (this.broadcastMessageId.equals(dbForwardMessage.getBroadcastMessageId())))) &&
                                ((this.sent == dbForwardMessage.getSent()) || ((this.sent != null) && (this.sent.equals(dbForwardMessage.getSent())))) &&
                                ((this.number == dbForwardMessage.getNumber()) || ((this.number != null) && (this.number.equals(dbForwardMessage.getNumber())))) &&
                                ((this.fromId == dbForwardMessage.getFromId()) || ((this.fromId != null) && (this.fromId.equals(dbForwardMessage.getFromId())))) &&
                                ((this.mimeType == dbForwardMessage.getMimeType()) || ((this.mimeType != null) && (this.mimeType.equals(dbForwardMessage.getMimeType())))) && (this.isStory == dbForwardMessage.isStory()) && (this.isViewed == dbForwardMessage.isViewed())) {
                            return true;
                        }
                    }
                }
            }
        }
        return isEqual;

    }

    /**
     * Uses the usual multiply-by-31 fold, starting from 7, over every equals field except
     * forwardFrom and broadcastMessageId, so equal objects still hash alike. Because the fields
     * are mutable, changing one such as seen after adding the object to a HashSet puts it in the
     * wrong bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 7;
        result = prime * result + ((msg == null) ? 0 : msg.hashCode());
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + (seen ? 1 : 0);
        result = prime * result + (isMyMsg ? 1 : 0);
        result = prime * result + (delivered ? 1 : 0);
        result = prime * result + (isGroup ? 1 : 0);
        result = prime * result + (isStory ? 1 : 0);
        result = prime * result + (isViewed ? 1 : 0);
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does. For example, fileId 5
        // contributes 5, since its high 32 bits are zero.
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
        result = prime * result + ((messageId == null) ? 0 : messageId.hashCode());
        result = prime * result + ((broadcastId == null) ? 0 : broadcastId.hashCode());
        result = prime * result + ((sent == null) ? 0 : sent.hashCode());
        result = prime * result + ((number == null) ? 0 : number.hashCode());
        result = prime * result + ((fromId == null) ? 0 : fromId.hashCode());
        result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
        return result;
    }
}
