package com.app.rcn.views;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The one-to-one chat screen. Only what other classes name is here so far.
 */
public class ChatActivity extends BaseActivity {

    /** True while a voice note of this chat is playing; the adapter starts no second one. */
    public boolean isAudioPlay;

    /**
     * A media length in milliseconds, as MediaMetadataRetriever gives it, as "m:ss"; hours are
     * added in front when there are any.
     */
    public static String duration(String timeInMillis) {
        long millis = Long.parseLong(timeInMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
