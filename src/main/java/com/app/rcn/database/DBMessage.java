/*
 * Stores chat, group, broadcast and story messages as rows of the DB_MESSAGE table through Sugar
 * ORM, and holds the queries and updates the app runs against them. Static finders build raw SQL
 * over the columns derived from the fields. The paged finders take rows newest first by ID and
 * then reverse the page, so callers get it oldest first. Update helpers rewrite delivery status,
 * seen, delivered, viewed and message text by MESSAGE_ID or by conversation number. Delete helpers
 * remove attachment files on disk and their DBFile and DBFileEncrypt records before each message
 * row, and instance methods add AES string encryption plus value-based equals and hashCode.
 */
package com.app.rcn.database;

import android.content.Context;
import android.text.TextUtils;

import com.app.rcn.utils.ChatFragmentHandleInterface;
import com.app.rcn.utils.Constants.Constants.MessageDeliveryStatus;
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

import static com.app.rcn.utils.Constants.Constants.MessageDeliveryStatus.Sent;
import static com.app.rcn.utils.Constants.Constants.MessageDeliveryStatus.Uploading;
import static com.app.rcn.utils.Constants.Constants.MessageDeliveryStatus.UploadingFailed;

/**
 * Sugar maps this class to the DB_MESSAGE table and each camelCase field to an upper snake-case
 * column, so isMyMsg becomes IS_MY_MSG and fileId becomes FILE_ID. Every raw query string below
 * depends on those derived names, so renaming a field changes its column and the SQL no longer
 * matches it.
 */
@SuppressWarnings("ALL")
public class DBMessage extends SugarRecord implements Serializable {

    // Page size used by the paged message queries
    private static final int MESSAGE_PER_PAGE = 15;

    /**
     * The unique constraint means two records with the same message id cannot both be stored. The
     * lookups by MESSAGE_ID below still read a list and take its first element.
     */
    @Unique
    private String messageId;
    private String msg;
    /**
     * The three-day queries divide DATE by 1000 before passing it to 'unixepoch', so they read the
     * stored column as milliseconds since the epoch.
     */
    private Date date;
    private boolean seen;
    /**
     * Sender inside a conversation: getAllGroupChattedUser groups on it and
     * deleteAllStaticGroupMessageofNumber filters on it.
     */
    private String fromId;
    private boolean isStory;
    private boolean isViewed;
    private boolean isMyMsg;
    private boolean delivered;
    /**
     * Sugar id of the attached DBFile, also used as the key for DBFileEncrypt lookups. The value 0
     * means no attachment: the link queries require FILE_ID = 0, and the delete loops only touch
     * files when getFileId() > 0.
     */
    private long fileId;
    private boolean isGroup;
    /**
     * Shared by the copies of one broadcast send; findBroadcastMessages groups on it so each send
     * appears once.
     */
    private String broadcastMessageId;
    /**
     * Delivery status. Queries compare SENT with names such as NotSent and Retry, and the update
     * helpers write the enum's string form inside quotes, so the column holds the status as text.
     */
    private MessageDeliveryStatus sent;
    /**
     * Conversation key used by most queries. getAllGroupChattedUser passes a group id here, so for
     * group chats it holds the group's id rather than a phone number.
     */
    private String number;
    private String broadcastId;
    /**
     * Marks special message kinds; the queries test it for 'story_mime', 'quote', 'Audio Call' and
     * 'Video Call', and linkMessages treats NULL as an ordinary text message.
     */
    private String mimeType;

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public String getBroadcastMessageId() {
        return broadcastMessageId;
    }

    public void setBroadcastMessageId(String broadcastMessageId) {
        this.broadcastMessageId = broadcastMessageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isStory() {
        return isStory;
    }

    public void setIsViewed(boolean isViewed) {
        this.isViewed = isViewed;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public void setIsStory(boolean isStory) {
        this.isStory = isStory;
    }

    public boolean isMyMsg() {
        return isMyMsg;
    }

    public void setMyMsg(boolean myMsg) {
        isMyMsg = myMsg;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public MessageDeliveryStatus getSent() {
        return sent;
    }

    public void setSent(MessageDeliveryStatus sent) {
        this.sent = sent;
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }


    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Returns one page of broadcast bid's messages, with one row per BROADCAST_MESSAGE_ID. Its
     * paging matches the other paged finders, and a query failure here is not caught, so it
     * reaches the caller.
     */
    public static List<DBMessage> findBroadcastMessages(int page, String bid, boolean isFirstLoading) {

        int currentPage = 0;

        // On a first load with page above 0, the window grows to cover every page already shown:
        // page 3 gives LIMIT 45 from offset 0. In every other case exactly 15 rows are asked for.
        if (isFirstLoading && page > 0) {
            currentPage = page * MESSAGE_PER_PAGE;
        } else {
            currentPage = MESSAGE_PER_PAGE;
        }

        int offset = 0;

        // Later loads skip the pages already shown: page 2 gives OFFSET 30, which with LIMIT 15
        // fetches the 31st to 45th message counting back from the newest.
        if (isFirstLoading) {
            offset = 0;
        } else {
            offset = page * MESSAGE_PER_PAGE;
        }
        List<DBMessage> list = null;

        list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE " +
                " BROADCAST_ID = ?" +
                " group by BROADCAST_MESSAGE_ID" +
                " ORDER BY id DESC LIMIT " + currentPage + " OFFSET " + offset, bid);

        // The SQL sorts newest first so that LIMIT and OFFSET count back from the latest message;
        // reversing hands the page to the caller oldest first for display.
        if (list != null && list.size() > 1)
            Collections.reverse(list);
        return list;
    }

    /**
     * Returns a page of one conversation's seen, non-story messages, both sent and received. An
     * exception is swallowed and leaves the result null, so callers must handle null as well as an
     * empty list.
     */
    public static List<DBMessage> findMessages(int page, String number, boolean isFirstLoading) {

        int currentPage = 0;

        if (isFirstLoading && page > 0) {
            currentPage = page * MESSAGE_PER_PAGE;
        } else {
            currentPage = MESSAGE_PER_PAGE;
        }

        int offset = 0;

        if (isFirstLoading) {
            offset = 0;
        } else {
            offset = page * MESSAGE_PER_PAGE;
        }

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 AND SEEN = 1 ORDER BY id DESC LIMIT " + currentPage + " OFFSET " + offset, number);
            if (list != null && list.size() > 1)
                Collections.reverse(list);
        } catch (Exception e) {

        }
        return list;
    }


    /**
     * Returns a page of received, non-story messages of number whose DATE is below the given date,
     * which is bound as a string parameter. The paging is the same as in findMessages, and a query
     * failure yields null.
     */
    public static List<DBMessage> findChatUserMessages(int page, String number, boolean isFirstLoading, String date) {

        int currentPage = 0;

        if (isFirstLoading && page > 0) {
            currentPage = page * MESSAGE_PER_PAGE;
        } else {
            currentPage = MESSAGE_PER_PAGE;
        }

        int offset = 0;

        if (isFirstLoading) {
            offset = 0;
        } else {
            offset = page * MESSAGE_PER_PAGE;
        }

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 AND IS_MY_MSG = 0 AND DATE < ? ORDER BY id DESC LIMIT " + currentPage + " OFFSET " + offset, number, date);
            if (list != null && list.size() > 1)
                Collections.reverse(list);
        } catch (Exception e) {

        }
        return list;
    }

    /**
     * Returns the story rows attached to one file id, reversed when there is more than one. The id
     * is bound as its decimal string, and a failure yields null.
     */
    public static List<DBMessage> findStoryMessage(long fileId) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE FILE_ID = ? AND IS_STORY = 1", String.valueOf(fileId));

            if (list != null && list.size() > 1)
                Collections.reverse(list);
        } catch (Exception e) {

        }
        return list;
    }


    /**
     * Same paging and filters as the dated overload, except that it keeps received messages
     * already marked seen instead of filtering by date.
     */
    public static List<DBMessage> findChatUserMessages(int page, String number, boolean isFirstLoading) {

        int currentPage = 0;

        if (isFirstLoading && page > 0) {
            currentPage = page * MESSAGE_PER_PAGE;
        } else {
            currentPage = MESSAGE_PER_PAGE;
        }

        int offset = 0;

        if (isFirstLoading) {
            offset = 0;
        } else {
            offset = page * MESSAGE_PER_PAGE;
        }

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 AND IS_MY_MSG = 0 AND SEEN = 1 ORDER BY id DESC LIMIT " + currentPage + " OFFSET " + offset, number);
            if (list != null && list.size() > 1)
                Collections.reverse(list);
        } catch (Exception e) {

        }
        return list;
    }

    /**
     * Returns a page of messages this device sent in the conversation, IS_MY_MSG = 1, with stories
     * excluded; a failure yields null.
     */
    public static List<DBMessage> findMyMessages(int page, String number, boolean isFirstLoading) {

        int currentPage = 0;

        if (isFirstLoading && page > 0) {
            currentPage = page * MESSAGE_PER_PAGE;
        } else {
            currentPage = MESSAGE_PER_PAGE;
        }

        int offset = 0;

        if (isFirstLoading) {
            offset = 0;
        } else {
            offset = page * MESSAGE_PER_PAGE;
        }

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 AND IS_MY_MSG = 1 ORDER BY id DESC LIMIT " + currentPage + " OFFSET " + offset, number);
            if (list != null && list.size() > 1)
                Collections.reverse(list);
        } catch (Exception e) {

        }
        return list;
    }


    /**
     * Returns a page of received messages not yet seen, with the same first-load window growth as
     * the other paged finders.
     */
    public static List<DBMessage> findUnreadMessages(int page, String number, boolean isFirstLoading) {

        int currentPage = 0;

        if (isFirstLoading && page > 0) {
            currentPage = page * MESSAGE_PER_PAGE;
        } else {
            currentPage = MESSAGE_PER_PAGE;
        }

        int offset = 0;

        if (isFirstLoading) {
            offset = 0;
        } else {
            offset = page * MESSAGE_PER_PAGE;
        }
        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 AND SEEN = 0 AND IS_MY_MSG = 0 ORDER BY id DESC LIMIT " + currentPage + " OFFSET " + offset, number);
            if (list != null && list.size() > 1)
                Collections.reverse(list);
        } catch (Exception e) {

        }
        return list;
    }


    /**
     * Returns every unread received message of the conversation in one list, oldest first. page
     * and isFirstLoading do not enter the query.
     */
    public static List<DBMessage> findAllUnreadMessages(int page, String number, boolean isFirstLoading) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 AND SEEN = 0 AND IS_MY_MSG = 0 ORDER BY id DESC ", number);
            if (list != null && list.size() > 1)
                Collections.reverse(list);
        } catch (Exception e) {

        }
        return list;
    }


    /**
     * Collects messages in every conversation still waiting to go out, those whose status text is
     * NotSent or Retry. Stories are excluded.
     */
    public static List<DBMessage> findNotSentMessages() {

        String NOT_SENT = "NotSent";
        String RETRY = "Retry";
        return findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE (sent = ? OR sent = ?) AND IS_STORY = 0", NOT_SENT, RETRY);
    }

    /**
     * Applies the same NotSent-or-Retry filter as findNotSentMessages, but only to one
     * conversation number.
     */
    public static List<DBMessage> findSpecificUserNotSentMessages(String phoneNumberWithCountryCode) {

        String NOT_SENT = "NotSent";
        String RETRY = "Retry";
        return findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND (sent = ? OR sent = ?) AND IS_STORY = 0", phoneNumberWithCountryCode, NOT_SENT, RETRY);
    }

    /**
     * Selects story rows whose calendar day, taken from the millisecond DATE in UTC, falls on or
     * before today minus three days. The cutoff compares whole days, not exact hours, so every
     * story from that day qualifies whatever its time.
     */
    public static List<DBMessage> getOlder72HoursMessages() {
        return findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE IS_STORY = 1 AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')");
    }


    /**
     * Selects replies to stories: ordinary rows marked with MIME_TYPE 'story_mime', past the same
     * three-day day cutoff.
     */
    public static List<DBMessage> getOlder72HoursReplyMessages() {
        return findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE IS_STORY = 0 AND MIME_TYPE = 'story_mime' AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')");
    }

    /**
     * Selects group messages that carry an attachment (FILE_ID != 0) and are past the three-day
     * cutoff.
     */
    public static List<DBMessage> getOlder72HoursGroupMessages() {
        return findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE IS_STORY = 0 AND IS_GROUP = 1 AND FILE_ID != 0 AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')");
    }

    /**
     * Selects messages that were still NotSent on or before the cutoff day, stories excluded.
     */
    public static List<DBMessage> getExpiredUndeliveredMessages() {
        String NOT_SENT = "NotSent";
        return findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE sent = ? AND IS_STORY = 0 AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')", NOT_SENT);
    }

    /**
     * Passes a DELETE statement for stories past the three-day cutoff through findWithQuery; the
     * statement returns no rows, so it yields no message objects.
     */
    public static List<DBMessage> deleteStoryMessageAfter72HoursMessages() {
        String NOT_SENT = "NotSent";
        return findWithQuery(DBMessage.class, "DELETE FROM DB_MESSAGE WHERE IS_STORY = 1 AND date(date(DATE / 1000 , 'unixepoch')) <= date('now','-3 day')");
    }

    /**
     * Tells the caller whether another page exists by asking for one row at position page * 15,
     * counting back from the newest non-story message. For page 2 it checks whether a 31st message
     * exists.
     */
    public static boolean hasMoreMessage(int page, String number) {

        int offset = page * MESSAGE_PER_PAGE;

        List<DBMessage> list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 ORDER BY id DESC LIMIT 1 OFFSET " + offset, number);
        if (list.size() >= 1)

            return true;
        return false;
    }

    /**
     * Returns the newest row of the conversation, stories included, or null when it has none. A
     * query failure is not caught here.
     */
    public static DBMessage lastMessage(String number) {

        List<DBMessage> list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? ORDER BY id DESC LIMIT 1  ", number);
        if (list.size() >= 1)
            return list.get(0);

        return null;
    }

    /**
     * Returns one received story per attached file, through GROUP BY FILE_ID. A failure is
     * reported and yields null.
     */
    public static List<DBMessage> getAllStoryMessage(String number) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 1 AND IS_MY_MSG = 0 group by FILE_ID", number);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;

        return list;
    }


    /**
     * Returns every row with this file id, whether story or chat message; a failure is reported
     * and yields null.
     */
    public static List<DBMessage> getAllStoryMessagesFromFileId(String fileId) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE FILE_ID = ?", fileId);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        return list;
    }


    /**
     * Returns all stories received from others, viewed or not; a failure is reported and yields
     * null.
     */
    public static List<DBMessage> getAllStoryMessages() {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE IS_STORY = 1 AND IS_MY_MSG = 0");
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;

        return list;
    }

    /**
     * Returns received stories with IS_VIEWED still 0, across all contacts.
     */
    public static List<DBMessage> getAllStoryUnViewedMessages() {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE IS_STORY = 1 AND IS_MY_MSG = 0 AND IS_VIEWED = 0");
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        return list;
    }

    /**
     * Returns received stories already marked viewed, across all contacts.
     */
    public static List<DBMessage> getAllStoryViewedMessages() {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE IS_STORY = 1 AND IS_MY_MSG = 0 AND IS_VIEWED = 1");
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;

        return list;
    }


    /**
     * Returns this contact's newest received story not yet viewed, or null when none exists or the
     * query fails.
     */
    public static DBMessage lastStoryMessage(String number) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 1 AND IS_MY_MSG = 0 AND IS_VIEWED = 0 ORDER BY id DESC LIMIT 1  ", number);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);

        return null;
    }


    /**
     * Single lookup by the unique message id, returning null on no match or failure.
     * updateChatFileStatus relies on it to read a row's current status.
     */
    public static DBMessage getMessageByMessageId(String messageID) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE MESSAGE_ID = ?", messageID);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);

        return null;
    }


    /**
     * Returns the first story row for the file id; ordinary messages with the same file id are
     * ignored.
     */
    public static DBMessage getMessageByFileId(String fileId) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE FILE_ID = ? AND IS_STORY = 1 LIMIT 1  ", fileId);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);

        return null;
    }

    /**
     * Looks a row up by Sugar's numeric primary key, passed as a string.
     */
    public static DBMessage getMessageById(String ID) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE ID = ? LIMIT 1  ", ID);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);

        return null;
    }

    public static DBMessage getStoryMessageById(String messageId) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE MESSAGE_ID = ? AND IS_STORY = 1 LIMIT 1  ", messageId);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);

        return null;
    }


    /**
     * Returns one row per distinct sender among the rows whose NUMBER equals groupId, so callers
     * get each sender that has written in that group.
     */
    public static List<DBMessage> getAllGroupChattedUser(String groupId) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE NUMBER = ? group by FROM_ID", groupId);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;

        return list;
    }


    /**
     * Returns the first row of any kind that carries the file id, or null.
     */
    public static DBMessage getMessagefromFileId(String fileId) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE FILE_ID = ?", fileId);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);

        return null;
    }

    /**
     * Returns every story row with SEEN = 0, sent or received.
     */
    public static List<DBMessage> getAllUnSeenStoryMessage() {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE IS_STORY = 1 AND SEEN = 0 ");
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        return list;
    }


    /**
     * Returns this contact's newest received story that has already been viewed.
     */
    public static DBMessage lastStoryMessageViewed(String number) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 1 AND IS_MY_MSG = 0 AND IS_VIEWED = 1 ORDER BY id DESC LIMIT 1  ", number);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);

        return null;
    }


    /**
     * Returns stories this device posted on or after date, one per FILE_ID, newest first. Unlike
     * the other list finders, an empty result also comes back as null, so a null check covers both
     * cases.
     */
    public static List<DBMessage> lastWeekStories(String date) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE date >= ? AND IS_MY_MSG = 1 AND IS_STORY = 1 group by FILE_ID ORDER BY id DESC ", date);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (list == null)
            return null;

        return list.size() <= 0 ? null : list;
    }


    /**
     * Counts unread received messages by walking the result iterator to its end with
     * Iterators.size, so every matching row is read. The size cannot be negative, so the n < 1
     * branch only ever replaces 0 with 0.
     */
    public static int unReadMessageCount(String number) {
        Iterator i = findWithQueryAsIterator(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_MY_MSG = 0 AND SEEN = 0 AND IS_STORY = 0", number);

        int n = Iterators.size(i);

        if (n < 1)
            n = 0;

        return n;
    }

    /**
     * Reports whether the conversation has any unread received message; a query failure yields
     * false rather than an exception.
     */
    public static boolean hasUnReadMessage(String number) {

        int n = 0;
        try {
            List<DBMessage> list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND SEEN = 0 AND IS_STORY = 0 AND IS_MY_MSG = 0", number);
            n = list.size();
        } catch (Exception e) {
            return false;
        }

        return n > 0;
    }

    /**
     * Deletes one row by primary key. Any attached file and its DBFile record are left in place.
     */
    public static void deleteMessage(String id) {
        executeQuery("DELETE FROM DB_MESSAGE WHERE ID = ?", id);
    }

    /**
     * The statement names DB_MESSAGE itself, so calling executeQuery through DBFile still deletes
     * every message row of the number. No attachment files are touched.
     */
    public static void deleteUserMessage(String number) {
        DBFile.executeQuery("DELETE FROM DB_MESSAGE WHERE NUMBER = ?", number);
    }


    /**
     * Overwrites the stored text of one message, matched by MESSAGE_ID.
     */
    public static void updateWalletMessage(String messageId, String msg) {

        executeQuery("UPDATE DB_MESSAGE SET MSG = ? WHERE MESSAGE_ID = ?", msg, messageId);
    }

    /**
     * Writes the status with no check, unlike updateChatFileStatus, which keeps a row already
     * marked UploadingFailed.
     */
    public static void updateChatFileStatusFromAdapter(String messageId, MessageDeliveryStatus fileStatus) {
        executeQuery("UPDATE DB_MESSAGE SET SENT = '" + fileStatus + "' WHERE MESSAGE_ID = ?", messageId);
    }

    /**
     * Reads the row's current status before writing, so a message already marked UploadingFailed
     * keeps that status. When no row has the id, the UPDATE still runs and matches nothing.
     */
    public static void updateChatFileStatus(String messageId, MessageDeliveryStatus fileStatus) {

        DBMessage dbMessage = getMessageByMessageId(messageId);
        if (dbMessage != null) {

            if (dbMessage.getSent() == UploadingFailed) {
                return;
            }
        }
        executeQuery("UPDATE DB_MESSAGE SET SENT = '" + fileStatus + "' WHERE MESSAGE_ID = ?", messageId);
    }

    /**
     * Sets the status and replaces MSG with the file URL in one statement, so both change
     * together.
     */
    public static void updateChatFileStatusAndUrl(String messageId, MessageDeliveryStatus fileStatus, String fileUrl) {
        executeQuery("UPDATE DB_MESSAGE SET SENT = '" + fileStatus + "', MSG = ? WHERE MESSAGE_ID = ?", fileUrl, messageId);
    }

    /**
     * Sets every row to value except those whose status is except, UploadingFailed or Uploading.
     * For example, with value NotSent and except Sent, a Retry row becomes NotSent and an
     * Uploading row keeps its state. A NULL status compares as unknown in SQL, so such rows are
     * not updated.
     */
    public static void setAllInProcessMessagesToNotSent(MessageDeliveryStatus value, MessageDeliveryStatus except) {
        executeQuery("UPDATE DB_MESSAGE SET SENT = '" + value + "' WHERE SENT != '" + except + "'" + "AND SENT != '" + UploadingFailed + "'" + "AND SENT != '" + Uploading + "'");
    }

    /**
     * Moves every row whose status equals value1 to value in one statement, for example every
     * Uploading row to UploadingFailed.
     */
    public static void setAllInProcessMessagesToUploadingFailed(MessageDeliveryStatus value, MessageDeliveryStatus value1) {
        executeQuery("UPDATE DB_MESSAGE SET SENT = '" + value + "' WHERE SENT = '" + value1 + "'");
    }

    /**
     * Replaces MSG with the given URL, leaving the status unchanged.
     */
    public static void updateChatFileUrl(String messageId, String fileUrl) {
        executeQuery("UPDATE DB_MESSAGE SET MSG = ? WHERE MESSAGE_ID = ?", fileUrl, messageId);
    }

    /**
     * Marks every row of the conversation as seen, stories included.
     */
    public static void updateChatSeenStatus(String number) {
        executeQuery("UPDATE DB_MESSAGE SET seen = 1 WHERE number = ?", number);
    }

    /**
     * Sets one message's status to Sent.
     */
    public static void updateSentStatus(String messageId) {
        executeQuery("UPDATE DB_MESSAGE SET SENT = '" + Sent + "' WHERE MESSAGE_ID = ?", messageId);
    }

    /**
     * Matches its argument against MESSAGE_ID, so it marks one message seen, not a whole
     * conversation.
     */
    public static void updateSeenStatus(String number) {
        executeQuery("UPDATE DB_MESSAGE SET seen = 1 WHERE MESSAGE_ID = ?", number);
    }

    /**
     * Sets the delivered flag of one message found by MESSAGE_ID.
     */
    public static void updateDeliveredStatus(String messageID) {
        executeQuery("UPDATE DB_MESSAGE SET delivered = 1 WHERE MESSAGE_ID = ?", messageID);
    }

    /**
     * Matches its argument against NUMBER, so every row of that conversation, chat messages
     * included, gets IS_VIEWED = 1.
     */
    public static void updateViewedStory(String messageID) {
        executeQuery("UPDATE DB_MESSAGE SET IS_VIEWED = 1 WHERE number = ?", messageID);
    }

    /**
     * Matches its argument against NUMBER and sets SEEN = 1 on every row of that conversation.
     */
    public static void updateSeenStory(String messageID) {
        executeQuery("UPDATE DB_MESSAGE SET SEEN = 1 WHERE number = ?", messageID);
    }

    /**
     * For each non-story message of the conversation, deletes the attachment file named by its
     * DBFile, then the thumbnail and encrypted copies listed in DBFileEncrypt and that record,
     * then the DBFile, and finally the message row. Files go before their records, so their paths
     * can still be read. The callback is told true once, after the loop.
     */
    public static void deleteAllMessageofNumberFromContactDetails(Context context, String deviceNumber, ChatFragmentHandleInterface chatFragmentHandleInterface) {

        List<DBMessage> list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0", deviceNumber);

        for (DBMessage dbMessage : list) {

            if (dbMessage.getFileId() > 0) {
                DBFile dbFile = findById(DBFile.class, dbMessage.getFileId());
                if (dbFile != null) {
                    String sourceFile = FileUtils.getFullPath(context, dbFile.getName());

                    // TextUtils.isEmpty skips both null and blank paths, so new File is never
                    // given null.
                    if (!TextUtils.isEmpty(sourceFile)) {
                        File file = new File(sourceFile);

                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // The encryption record is found by the same file id, passed as a string.
                    DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(dbMessage.getFileId()));

                    if (dbFileEncrypt != null) {
                        String thumbPath = dbFileEncrypt.getThumbPath();
                        String encryptedFilePath = dbFileEncrypt.getEncryptedFilePath();


                        if (!TextUtils.isEmpty(thumbPath)) {
                            File file = new File(thumbPath);

                            if (file.exists()) {
                                file.delete();
                            }
                        }

                        if (!TextUtils.isEmpty(encryptedFilePath)) {
                            File file = new File(encryptedFilePath);

                            if (file.exists()) {
                                file.delete();
                            }
                        }

                        dbFileEncrypt.delete();
                    }


                    dbFile.delete();
                }
            }

            // The message row is deleted even when it had no attachment or its DBFile was already
            // gone.
            dbMessage.delete();
        }

        // The callback is called with true once the loop finishes; if an exception is thrown
        // before then, it is not called.
        chatFragmentHandleInterface.selected(true);
    }


    /**
     * Same deletion order as deleteAllMessageofNumberFromContactDetails, including the thumbnail
     * and encrypted copies, but with no callback. Its path check only guards against null.
     */
    public static void deleteAllMessageOfNumberFromGlobalGroup(Context context, String deviceNumber) {

        List<DBMessage> list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0", deviceNumber);

        for (DBMessage dbMessage : list) {

            if (dbMessage.getFileId() > 0) {
                DBFile dbFile = findById(DBFile.class, dbMessage.getFileId());
                if (dbFile != null) {
                    String sourceFile = FileUtils.getFullPath(context, dbFile.getName());

                    if (sourceFile != null) {
                        File file = new File(sourceFile);

                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(dbMessage.getFileId()));

                    if (dbFileEncrypt != null) {
                        String thumbPath = dbFileEncrypt.getThumbPath();
                        String encryptedFilePath = dbFileEncrypt.getEncryptedFilePath();

                        if (!TextUtils.isEmpty(thumbPath)) {
                            File file = new File(thumbPath);

                            if (file.exists()) {
                                file.delete();
                            }
                        }

                        if (!TextUtils.isEmpty(encryptedFilePath)) {
                            File file = new File(encryptedFilePath);

                            if (file.exists()) {
                                file.delete();
                            }
                        }


                        dbFileEncrypt.delete();
                    }


                    dbFile.delete();
                }
            }

            dbMessage.delete();
        }

    }


    /**
     * Deletes only rows flagged IS_GROUP, with each attachment file and its DBFile. DBFileEncrypt
     * records and their files are not touched, and the callback is then told true.
     */
    public static void deleteAllMessageofGroupFromContactDetails(Context context, String deviceNumber, ChatFragmentHandleInterface chatFragmentHandleInterface) {

        List<DBMessage> list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 AND IS_GROUP = 1", deviceNumber);

        for (DBMessage dbMessage : list) {

            if (dbMessage.getFileId() > 0) {
                DBFile dbFile = findById(DBFile.class, dbMessage.getFileId());
                if (dbFile != null) {
                    String sourceFile = FileUtils.getFullPath(context, dbFile.getName());

                    if (sourceFile != null) {
                        File file = new File(sourceFile);

                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    dbFile.delete();
                }
            }

            dbMessage.delete();
        }

        chatFragmentHandleInterface.selected(true);
    }


    /**
     * Deletes the conversation's non-story messages with their attachment files and DBFile
     * records. It skips encryption records and has no callback.
     */
    public static void deleteAllMessageofNumber(Context context, String deviceNumber) {

        List<DBMessage> list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0", deviceNumber);

        for (DBMessage dbMessage : list) {

            if (dbMessage.getFileId() > 0) {
                DBFile dbFile = findById(DBFile.class, dbMessage.getFileId());
                if (dbFile != null) {
                    String sourceFile = FileUtils.getFullPath(context, dbFile.getName());

                    if (sourceFile != null) {
                        File file = new File(sourceFile);

                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    dbFile.delete();
                }
            }

            dbMessage.delete();
        }
    }

    /**
     * Deletes only the messages one sender wrote in the conversation, identified by the from_id
     * and number pair, with their attachment files and DBFile records.
     */
    public static void deleteAllStaticGroupMessageofNumber(Context context, String fromID, String deviceNumber) {

        List<DBMessage> list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND from_id = ? AND IS_STORY = 0", deviceNumber, fromID);

        for (DBMessage dbMessage : list) {

            if (dbMessage.getFileId() > 0) {
                DBFile dbFile = findById(DBFile.class, dbMessage.getFileId());
                if (dbFile != null) {
                    String sourceFile = FileUtils.getFullPath(context, dbFile.getName());

                    if (sourceFile != null) {
                        File file = new File(sourceFile);

                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    dbFile.delete();
                }
            }

            dbMessage.delete();
        }
    }


    /**
     * Deletes every received story of the contact, not only the newest, with their attachment
     * files and DBFile records. An exception ends the loop and is reported; rows deleted before it
     * stay deleted.
     */
    public static void deleteLastStoryMessageOfNumber(Context context, String number) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_Message WHERE number = ? AND IS_STORY = 1 AND IS_MY_MSG = 0", number);
            if (list != null) {
                for (DBMessage dbMessage : list) {

                    if (dbMessage.getFileId() > 0) {
                        DBFile dbFile = findById(DBFile.class, dbMessage.getFileId());
                        if (dbFile != null) {
                            String sourceFile = FileUtils.getFullPath(context, dbFile.getName());
                            if (sourceFile != null) {
                                File file = new File(sourceFile);

                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            dbFile.delete();
                        }
                    }

                    dbMessage.delete();
                }
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    /**
     * Removes only this device's own story rows for the file id; the DBFile record and the file on
     * disk are left in place.
     */
    public static void deletePreviousMessage(Context context, String fileId) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_Message WHERE IS_STORY = 1 AND FILE_ID = ? AND IS_MY_MSG = 1", fileId);
            if (list != null) {
                for (DBMessage dbMessage : list) {

                    dbMessage.delete();
                }
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    /**
     * Sugar lookup by the numeric row id; no exception handling here.
     */
    public static DBMessage getMessageFromId(long messageId) {
        return findById(DBMessage.class, messageId);
    }

    /**
     * Returns all rows with this message id through Sugar's find, which returns an empty list when
     * none match.
     */
    public static List<DBMessage> getMessageFromMessageId(String messageId) {
        return find(DBMessage.class, "MESSAGE_ID = ?", messageId);
    }

    /**
     * Lists link messages across all conversations, newest first: no attachment, text containing
     * http, and no png or gif in the text.
     */
    public static List<DBMessage> findAllLinkMessages() {
        return find(DBMessage.class, "FILE_ID = 0 AND MSG LIKE '%http%' AND MSG NOT LIKE '%.png%' AND MSG NOT LIKE '%.gif%' AND IS_STORY = 0",
                null, null, "DATE DESC", null);
    }


    public static List<DBMessage> findAllLinkMessages(String deviceNumberWithCountryCode) {
        return find(DBMessage.class, "FILE_ID = 0 AND number = ? AND MSG NOT LIKE '%.png%' AND MSG NOT LIKE '%.jpg%'AND MSG NOT LIKE '%.jpeg%' AND MSG NOT LIKE '%.gif%' AND MSG NOT LIKE '"+"@@@@@"+"' AND MIME_TYPE NOT LIKE 'story_mime' "+"AND MIME_TYPE NOT LIKE 'quote' "+"AND MIME_TYPE NOT LIKE 'Audio Call' "+"AND MIME_TYPE NOT LIKE 'Video Call' " + "AND IS_STORY = 0 AND (MSG LIKE '%http%' OR MSG LIKE '%Http%' OR MSG LIKE '%www%')",
                new String[]{deviceNumberWithCountryCode}, null, "DATE DESC", null);
    }


    /**
     * Lists one conversation's plain text messages, with no MIME type and no attachment, whose
     * text contains www, newest first.
     */
    public static List<DBMessage> linkMessages(String deviceNumberWithCountryCode) {

        return find(DBMessage.class, "number = ? AND mime_type IS NULL AND FILE_ID = 0 AND MSG LIKE '%www%'"
                , new String[]{deviceNumberWithCountryCode}, null, "DATE DESC", null);

    }


    /**
     * Returns every row of the conversation, stories included, in no stated order.
     */
    public static List<DBMessage> getAllMessageofNumber(String deviceNumberWithCountryCode) {
        return find(DBMessage.class, "number = ?", deviceNumberWithCountryCode);
    }


    /**
     * Returns the conversation's newest non-story message. Null covers a failure, a null list and
     * no rows alike.
     */
    public static DBMessage getLatestCommunicationMessage(String deviceNumber) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 0 ORDER BY ID DESC LIMIT 1", deviceNumber);
        } catch (Exception e) {
            return null;
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);
        return null;
    }

    /**
     * Returns the conversation's newest story row, sent or received, or null.
     */
    public static DBMessage getLatestStoryMessage(String deviceNumber) {

        List<DBMessage> list = null;
        try {
            list = findWithQuery(DBMessage.class, "SELECT * FROM DB_MESSAGE WHERE number = ? AND IS_STORY = 1 ORDER BY ID DESC LIMIT 1", deviceNumber);
        } catch (Exception e) {
            return null;
        }
        if (list == null)
            return null;
        if (list.size() >= 1)
            return list.get(0);
        return null;
    }

    /**
     * Returns the newest row in the whole table, by descending id.
     */
    public static DBMessage getLatestCommunicationMessage() {
        return Select.from(DBMessage.class).orderBy("id DESC").first();
    }


    /**
     * Empties the whole table; attachment files and DBFile records stay.
     */
    public static void deleteRecords() {
        executeQuery("DELETE FROM DB_MESSAGE");
    }

    @Ignore
    String key = "YOUR_AES_KEY_16B"; // 128 bit key
    @Ignore
    String initVector = "RandomInitVector"; // 16 bytes IV

    /**
     * Encrypts value with AES in CBC mode, PKCS5 padding, and returns the ciphertext as Base64. It
     * uses its parameters, not the fields. The key's UTF-8 bytes must number 16, 24 or 32 and the
     * IV's exactly 16, or init throws and the method returns null. The plaintext is encoded with
     * the platform default charset.
     */
    public String encrypt(String key, String initVector, String value) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal(value.getBytes());
            System.out.println("encrypted string: " + Base64.encodeBase64String(encrypted));

            return Base64.encodeBase64String(encrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reverses encrypt: decodes the Base64, decrypts with the same key and IV, and builds the
     * string with the platform default charset. A wrong key, IV or padding raises an exception,
     * which is printed and yields null.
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


    /**
     * Sugar find with no where clause and no arguments, so every row is returned.
     */
    public static List<DBMessage> getAllMessages() {
        return find(DBMessage.class, null, null);
    }


    /**
     * The story flag is bound as the string "0". Any failure yields null instead of an empty list.
     */
    public static List<DBMessage> getAllLatestMessages(String deviceNumberWithCountryCode) {

        List<DBMessage> list = null;
        try {
            // The number is wrapped in %...%, so any conversation whose NUMBER contains the device
            // number anywhere is excluded, not only an exact match. GROUP BY NUMBER yields one row
            // per conversation; with MAX(ID) SQLite takes that row's columns from the conversation's
            // latest message, and ORDER BY ID DESC puts the newest conversation first.
            list = findWithQuery(DBMessage.class, "SELECT *, MAX(ID) FROM DB_MESSAGE WHERE IS_STORY = ? AND NUMBER NOT LIKE ? group by NUMBER ORDER BY ID DESC", "0", "%" + deviceNumberWithCountryCode + "%");

        } catch (Exception e) {
            return null;
        }
        if (list == null)
            return null;

        return list;
    }

    public static void main(String[] args) {

    }

    /**
     * Compares the stored fields one by one. Reference equality first lets two nulls count as
     * equal before falling back to equals. Sugar's row id is not compared, so a saved row and an
     * unsaved copy with the same values are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != this.getClass())
            return false;
        DBMessage dbMessage = (DBMessage) o;
        return (this.msg == dbMessage.getMsg() || (this.msg != null && this.msg.equals(dbMessage.getMsg())))
                && (this.date == dbMessage.getDate() || (this.date != null && this.date.equals(dbMessage.getDate())))
                && this.seen == dbMessage.isSeen() && this.isMyMsg == dbMessage.isMyMsg() && this.delivered == dbMessage.isDelivered() && this.fileId == dbMessage.getFileId() && this.isGroup == dbMessage.isGroup()
                && (this.messageId == dbMessage.getMessageId() || (this.messageId != null && this.messageId.equals(dbMessage.getMessageId())))
                && (this.broadcastId == dbMessage.getBroadcastId() || (this.broadcastId != null && this.broadcastId.equals(dbMessage.getBroadcastId())))
                && (this.broadcastMessageId == dbMessage.getBroadcastMessageId() || (this.broadcastMessageId != null && this.broadcastMessageId.equals(dbMessage.getBroadcastMessageId())))
                && (this.sent == dbMessage.getSent() || (this.sent != null && this.sent.equals(dbMessage.getSent())))
                && (this.number == dbMessage.getNumber() || (this.number != null && this.number.equals(dbMessage.getNumber())))
                && (this.fromId == dbMessage.getFromId() || (this.fromId != null && this.fromId.equals(dbMessage.getFromId())))
                && (this.mimeType == dbMessage.getMimeType() || (this.mimeType != null && this.mimeType.equals(dbMessage.getMimeType())))
                && this.isStory == dbMessage.isStory() && this.isViewed == dbMessage.isViewed()
                ;
    }

    /**
     * Combines the fields with the usual multiply-by-31 chain from a seed of 7. Booleans add 1 or
     * 0, and fileId folds its high and low 32-bit halves with XOR. broadcastMessageId is left out,
     * which still keeps equal objects hashing alike, since equals compares it as well.
     */
    @Override
    public int hashCode() {
        int result = 7;
        result = result * 31 + (this.msg == null ? 0 : this.msg.hashCode());
        result = result * 31 + (this.date == null ? 0 : this.date.hashCode());
        result = result * 31 + (this.seen ? 1 : 0);
        result = result * 31 + (this.isMyMsg ? 1 : 0);
        result = result * 31 + (this.delivered ? 1 : 0);
        result = result * 31 + (this.isGroup ? 1 : 0);
        result = result * 31 + (this.isStory ? 1 : 0);
        result = result * 31 + (this.isViewed ? 1 : 0);
        result = result * 31 + (int) (fileId ^ (fileId >>> 32));
        result = result * 31 + (this.messageId == null ? 0 : this.messageId.hashCode());
        result = result * 31 + (this.broadcastId == null ? 0 : this.broadcastId.hashCode());
        result = result * 31 + (this.sent == null ? 0 : this.sent.hashCode());
        result = result * 31 + (this.number == null ? 0 : this.number.hashCode());
        result = result * 31 + (this.fromId == null ? 0 : this.fromId.hashCode());
        result = result * 31 + (this.mimeType == null ? 0 : this.mimeType.hashCode());

        return result;
    }
}
