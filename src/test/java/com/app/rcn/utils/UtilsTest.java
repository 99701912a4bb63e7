/*
 * Pins down the behaviour of the Utils helpers. These cover building and stripping JIDs,
 * formatting dates and day or month names, and telling documents from pictures by extension. They
 * also cover choosing icons, extracting links and YouTube ids, and the default chat text size.
 */
package com.app.rcn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.rcn.R;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void jidsAndNames() {
        assertEquals("alice@203.0.113.10", Utils.getBareJid("alice"));
        assertEquals("alice", Utils.getPlainJid("alice@203.0.113.10/ravn"));
        assertEquals("bob", Utils.getUserName("bob@203.0.113.10"));
        // A null JID gives null rather than throwing.
        assertNull(Utils.getPlainJid(null));
    }

    @Test
    public void datesShownInChatsAndMedia() {
        // Locale and time zone are fixed so that month names are English and 23:59 on 5 March
        // stays on that date.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar march5 = Calendar.getInstance();
        march5.set(2019, Calendar.MARCH, 5, 23, 59);
        assertEquals("05 Mar 2019", Utils.getMediaDate(march5.getTimeInMillis()));
        assertEquals("Jan", Utils.getMonthFromInt(0));
        // Month index 12 lies outside the 0 to 11 range and gives an empty string.
        assertEquals("", Utils.getMonthFromInt(12));
        assertEquals("Monday", Utils.getDayBasedonString("Mon"));

        long now = System.currentTimeMillis();
        // getDateAgo returns the number of days back as a string: now gives "0", and 24 hours
        // earlier gives "1".
        assertEquals("0", Utils.getDateAgo(now));
        long yesterday = now - 24L * 60 * 60 * 1000;
        assertEquals("1", Utils.getDateAgo(yesterday));
        assertEquals(Utils.getMediaDate(yesterday), Utils.decrementDate(yesterday, 1));
    }

    @Test
    public void fileKindsAndLinks() {
        // isFile is false for an image extension, even in upper case. It is true for a document
        // and false when there is no extension.
        assertFalse(Utils.isFile("holiday.JPG"));
        assertTrue(Utils.isFile("report.pdf"));
        assertFalse(Utils.isFile("no-extension"));
        assertEquals(R.drawable.ic_pic, Utils.getFileIcon("holiday.JPG"));
        assertEquals(R.drawable.gif, Utils.getFileIcon("funny.gif"));
        // pullLinks keeps both a bare www host and a full https URL, in the order they appear.
        assertEquals(Arrays.asList("www.example.com", "https://example.org/a"),
                Utils.pullLinks("see www.example.com and https://example.org/a now"));
        assertEquals("dQw4w9WgXcQ", Utils.getYoutubeVideoIdFromUrl("https://youtu.be/dQw4w9WgXcQ"));
        // A URL that is not a YouTube link gives null.
        assertNull(Utils.getYoutubeVideoIdFromUrl("https://example.org/watch"));
    }

    @Test
    public void chatTextSizeDefaultsToMedium() {
        // With no stored setting, the size name is Medium.
        assertEquals("Medium", Utils.getCurrentChatSize(RuntimeEnvironment.getApplication()));
    }
}
