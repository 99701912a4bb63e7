package com.app.rcn.views.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.events.FileUploadEvent;
import com.app.rcn.handler.ChatItemClickHandler;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.TextViewClickMovement;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.UserInfo;
import com.app.rcn.xmpp.SmackConnection;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over the chat's message list, with one view type per kind of message. One MediaPlayer is
 * shared by all rows, so only one audio clip plays at a time, and the last four fields track the
 * row that owns it.
 */
public class NewChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Constants, TextViewClickMovement.OnTextViewClickMovementListener {
    private ChatItemClickHandler iChatItemClickHandler;
    public final List<DBMessage> messages;
    public ChatActivity activity;
    private boolean group;
    private final LruCache<Long, Bitmap> mBitmapCache;

    private ImageButton lastBtnPlayPressed;
    private TextView totalDuration;
    private SeekBar seekBar;

    private int duration = 0;
    private int finalTime = 0;
    private int timeElapsed = 0;
    private final Handler durationHandler = new Handler();
    private MediaPlayer mediaPlayer;

    private List<String> groupMembers = new ArrayList<>();

    private UserInfo userInfo;

    /**
     * Each span covers the '@' through the following space. The tap shows the user named by that
     * text, with '@' removed and trimmed.
     */
    private SpannableStringBuilder addClickablePart(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        int idx1 = str.indexOf("@");
        int idx2 = 0;
        while (idx1 != -1) {
            idx2 = str.indexOf(" ", idx1)+1;

            final String clickString = str.substring(idx1, idx2);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                   userInfo.showUserInfo(clickString.replace("@","").trim());
                }
            };
            ssb.setSpan(clickable, idx1, idx2, 0);
            idx1 = str.indexOf("@", idx2);
        }
        return ssb;
    }
    private void setAudioDuration( TextView totalDuration,DBFileEncrypt dbFileEncrypt, DBFile dbFile) {
        // Replaces the shared player with a prepared but unstarted one, used here only to read the
        // length.
        mediaPlayer = new MediaPlayer();
        try {
            if (dbFileEncrypt != null) {
                mediaPlayer.setDataSource(getDecryptPath(dbFileEncrypt.getEncryptedFilePath()));
            } else {
                mediaPlayer.setDataSource(dbFile.getName());
            }
            mediaPlayer.prepare();
            timeElapsed = mediaPlayer.getCurrentPosition();
            finalTime = mediaPlayer.getDuration();
            // The shown time is duration minus current position, as whole minutes and leftover
            // seconds.
            double time = (double) (finalTime - timeElapsed);
            long minutes = TimeUnit.MILLISECONDS.toMinutes((long) time);
            // Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05".
            long seconds = TimeUnit.MILLISECONDS.toSeconds((long) time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) time));
            totalDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }


    private void loadImage(double latitude, double longitude, ImageView imageView) {

        String MAP_VIEW_BASE = "https://maps.googleapis.com/maps/api/staticmap?";
        String MARKER_QUERY = "center=";
        String ZOOM_LEVEL = "&zoom=16";
        String SIZE = "&size=400x200";
        String MAP_TYPE = "&maptype=roadmap";
        String API_KEY = "&key=YOUR_MAPS_API_KEY";
        // Example: latitude 12.5 and longitude 77.6 give
        // "center=12.5,77.6&zoom=16&size=400x200&maptype=roadmap" followed by the key parameter.
        // The placeholder shows until Glide delivers the bitmap.
        String url = MAP_VIEW_BASE + MARKER_QUERY + latitude + "," + longitude + ZOOM_LEVEL + SIZE + MAP_TYPE + API_KEY;

        RavnGlide.with(imageView.getContext())
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.map_dummy)
                .into(imageView);
    }

    private void btnPlayAction(ImageButton btnPlay,DBFile dbFile,DBFileEncrypt dbFileEncrypt, TextView totalDuration, SeekBar seekBar) {

        // The reset comes before lastBtnPlayPressed is reassigned, so the row that is stopping
        // gets its play icon back, not the newly pressed one.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
            lastBtnPlayPressed.setImageResource(R.drawable.play);
            setAudioDuration(totalDuration,dbFileEncrypt,dbFile);
            // Pressing the button of the clip that is playing only stops it. Any other button
            // stops the current clip and starts its own.
            if (lastBtnPlayPressed == btnPlay) {
                return;
            }
        }
        this.seekBar = seekBar;
        lastBtnPlayPressed = btnPlay;
        this.totalDuration = totalDuration;
        btnPlay.setImageResource(R.drawable.pause);
        audioPlayer(dbFile,dbFileEncrypt, this.totalDuration, this.seekBar, btnPlay);
    }

    private void videoDownloadAction(DBFile dbFile, DBFileEncrypt dbFileEncrypt) {
        // An already decrypted, non-empty copy is played directly; otherwise decryption runs in
        // the background first.
        if (dbFileEncrypt != null && !TextUtils.isEmpty(dbFileEncrypt.getEncryptedFilePath())) {
            // The decrypted file is named after the encrypted one without ".crypt", so
            // "/x/clip.mp4.crypt" maps to "clip.mp4" in the decrypted cache directory.
            File decryptedDir = CacheHelper.getDecryptedDir(new File(dbFileEncrypt.getEncryptedFilePath().replace(".crypt", "")).getName());
            if (decryptedDir.exists() && decryptedDir.length() != 0) {
                iChatItemClickHandler.playVideo(decryptedDir.getAbsolutePath());
            } else {
                new AsyncVideoDecryption().execute(dbFileEncrypt.getEncryptedFilePath(), null);
            }
        } else {
            // Unencrypted files still go through the task, passing their plain path as the second
            // parameter.
            new AsyncVideoDecryption().execute(null,dbFile.getName());
        }
    }

    /**
     * Decrypts a video off the UI thread behind a progress dialog, then hands the playable path to
     * the click handler.
     */
    class AsyncVideoDecryption extends AsyncTask<String, String, String> {
        String filePath = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonProgressDialog.showDialog(activity,activity.getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... strings) {
            // Parameter 0 is an encrypted path or null; parameter 1 is used only when parameter 0
            // is null.
            if (strings[0] != null) {
                filePath = getDecryptPath(strings[0]);
            }else
                filePath = strings[1];
            return filePath;
        }
        /**
         * Runs on the UI thread, so the dialog is dismissed before playback is started.
         */
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            CommonProgressDialog.dismissDialog();
            iChatItemClickHandler.playVideo(path);
        }

    }


    /**
     * Builds HTML from a message. Each word after an '@' that exactly matches a name in
     * groupMembers (case-sensitive) becomes a coloured, underlined, bold link; other mentions keep
     * their plain '@'. Spaces turn into &nbsp; so HTML rendering does not collapse runs of spaces.
     * Empty input gives an empty string.
     */
    public String getTags(String input) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        String arr[] = input.split("@");
        for (String a : arr) {
            // The first segment is the text before any '@' and is never treated as a mention.
            if (i == 0) {
                if (a.contains(" ")) {
                    String start = a.substring(0, a.indexOf(" "));
                    String toReplace = a.substring(start.length(), a.length());
                    StringBuilder replaceMessageInput = new StringBuilder(toReplace);
                    StringBuilder replaceMessage = new StringBuilder();
                    for (int j = 0; j < toReplace.length(); j++) {
                        char ch = replaceMessageInput.charAt(j);
                        if (ch == ' ') {
                            replaceMessage.append("&nbsp;");
                        } else {
                            replaceMessage.append(ch);
                        }
                    }
                    result.append(start);
                    result.append(replaceMessage);
                } else {
                    result.append(a);
                }
            } else {
                if (a.contains(" ")) {
                    // The mention name is the segment up to its first space; the rest, that space
                    // included, is ordinary text.
                    String start = a.substring(0, a.indexOf(" "));
                    String toReplace = a.substring(start.length(), a.length());

                    if (groupMembers.contains(start)) {
                        start = "<html><font color='" + "#5fa7d7" + "'><a href=" + start + "><u><b>" + "@" + start + "@</b></u></a></font></html>";
                    } else {
                        start = "@" + start;
                    }
                    StringBuilder replaceMessageInput = new StringBuilder(toReplace);
                    StringBuilder replaceMessage = new StringBuilder();
                    for (int j = 0; j < toReplace.length(); j++) {
                        char ch = replaceMessageInput.charAt(j);
                        if (ch == ' ') {
                            replaceMessage.append("&nbsp;");
                        } else {
                            replaceMessage.append(ch);
                        }
                    }
                    result.append(start);
                    result.append(replaceMessage);
                } else {
                    if (groupMembers.contains(a)) {
                        a = "<html><font color='" + "#5fa7d7" + "'><a href=" + a + "><u><b>" + "@" + a + "</b></u></a></font></html>";
                    } else {
                        a = "@" + a;
                    }
                    result.append(a);
                }
            }
            i++;
        }
        // String.split drops trailing empty strings, so '@' characters at the very end are lost in
        // the loop and are put back here. For example, "hi @@" splits to ["hi "], and "@@" is
        // appended again.
        for (int j = input.length() - 1; j >= 0; j--) {
            if (input.charAt(j) == '@') {
                result.append("@");
            } else
                break;
        }
        return result.toString();
    }

    private String getDuration() {
        try {
            Uri uri = Uri.parse("");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uri.getPath());
            String time = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            String duration = ChatActivity.duration(time);
            return duration;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    /**
     * Order: the message is marked Uploaded with its URL, the event and broadcast go out, and only
     * then is the file row updated and the chat message sent.
     */
    private void fileUploaded(DBMessage dbmessage, String mime, DBFile dbfile, String type, String url, String waveForm, String name) {

        String chatId = dbmessage.getMessageId();
        DBMessage.updateChatFileStatusAndUrl(dbmessage.getMessageId(), MessageDeliveryStatus.Uploaded, url);

        final FileUploadEvent event = new FileUploadEvent(url, dbfile.getMimeType(), mime, dbfile, "success", false, chatId);
        EventBus.getDefault().post(event);

        Intent intent = new Intent();
        intent.setAction("s3.file.uploaded");
        intent.putExtra("status", "success");
        activity.sendBroadcast(intent);

        // Without a file row the method returns after the status, event and broadcast, and no chat
        // message is sent.
        DBFile file = DBFile.findById(DBFile.class, dbmessage.getFileId());
        if (file == null) {
            return;
        }

        file.setToken(mime);
        file.setStatus(1);
        file.save();

        // Text prefix shown by clients that cannot display the uploaded file
        String head = null;
        switch (file.getMimeType()) {
            case "jpg":
                head = "!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!";
                break;
            case "mp4":
                head = "!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!";
                break;
            case "3gp":
                head = "!!!AUDIO!!!";
                break;
            case "pdf":
                head = "!!!PDF!!!";
                break;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("token", mime);
            payload.put("message", dbmessage.getMsg());

            // The body is the type prefix followed by JSON holding the token and the message text,
            // e.g. "!!!PDF!!!{"token":...,"message":...}".
            String msg = head + payload.toString();
            // The recipient address is the contact number, then '@', then the server host.
            String num = dbmessage.getNumber() + "@203.0.113.10";
            // Only a non-null waveForm is sent; otherwise an empty string takes its place.
            if (waveForm != null) {
                SmackConnection.getInstance(activity).sendMessage(dbmessage.getId(), waveForm, msg, num, chatId, dbmessage.isGroup(), false, file.getMimeType(), mime, url, file.getFileSize(), false, name);
            } else {
                SmackConnection.getInstance(activity).sendMessage(dbmessage.getId(), "", msg, num, chatId, dbmessage.isGroup(), false, file.getMimeType(), mime, url, file.getFileSize(), false, name);
            }
        } catch (JSONException ignored) {
            // A JSON failure marks the message NotSent, even though the Uploaded status was
            // already written above.
            DBMessage.updateChatFileStatus(chatId, MessageDeliveryStatus.NotSent);
        }
    }
    // 0 shows the view, 1 hides it keeping its space, anything else removes it
    private void setVisibility(View v, int visibility) {
        if (visibility == 0) {
            v.setVisibility(View.VISIBLE);
        } else if (visibility == 1) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }
    public DBMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public int getItemCount() {
        return (messages.size());
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        DBMessage chat = messages.get(position);
        DBMessage message = null;
        if (chat != null && !chat.isMyMsg()) {
            message = DBMessage.getStoryMessageById(String.valueOf(chat.getBroadcastMessageId()));
        }

        // For incoming rows, the file id comes from the linked story message when one is found,
        // otherwise from the row itself.
        long fileId = message != null ? message.getFileId() : chat.getFileId();

        DBFile dbFile = DBFile.findById(DBFile.class, fileId);
        // Incoming messages: view type by the message's mime type, then by its file's type
        if (!chat.isMyMsg()) {
            // Incoming and outgoing rows use different view types for the same content: money
            // 27/28, story 10/11, quote 14/15, gboard 17/16, location 20/19, gif 23/22, files
            // 1-4/6-9 and text 0/5. Only info 21, ban_info 26 and calls 12/13 are shared.
            if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("info")) {
                return 21;
            } else   if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("ban_info")) {
                return 26;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("money")) {
                return 27;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("story_mime")) {
                return 10;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("quote")) {
                return 14;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("gboard")) {
                return 17;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("location")) {
                return 20;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("gif")) {
                return 23;
            } else if (dbFile != null && !TextUtils.isEmpty(dbFile.getMimeType())) {
                // The file type is used only when this row's own file id is positive, even when
                // dbFile came from the story message. Otherwise, or for a file type not listed,
                // the method falls through to 18.
                if (chat.getFileId() > 0) {
                    switch (dbFile.getMimeType()) {
                        case "jpg":
                            return 1;
                        case "3gp":
                            return 3;
                        case "mp4":
                            return 2;
                        case "pdf":
                            return 4;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("story_mime")) {
                    return 10;
                } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equals("Video Call")) {
                    return 12;
                } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equals("Audio Call")) {
                    return 13;
                }
                return 0;
            }
        } else {
            // Forwarded kinds are recognised only on own messages. forwarded_meme shares 6 with
            // forwarded_img, and forwarded_gboard, forwarded_loc and forwarded_gif share 16, 19
            // and 22 with their plain forms.
            if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("info")) {
                return 21;
            } else   if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("ban_info")) {
                return 26;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("money")) {
                return 28;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_gboard")) {
                return 16;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_loc")) {
                return 19;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_gif")) {
                return 22;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_img")) {
                return 6;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_vid")) {
                return 7;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_aud")) {
                return 8;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_doc")) {
                return 9;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_txt")) {
                return 5;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_meme")) {
                return 6;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("story_mime")) {
                return 11;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("quote")) {
                return 15;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("gboard")) {
                return 16;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("location")) {
                return 19;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("gif")) {
                return 22;
            } else if (dbFile != null && !TextUtils.isEmpty(dbFile.getMimeType())) {
                if (chat.getFileId() > 0) {
                    if (dbFile.getMimeType().equalsIgnoreCase("jpg")) {
                        return 6;
                    } else if (dbFile.getMimeType().equalsIgnoreCase("mp4")) {
                        return 7;
                    } else if (dbFile.getMimeType().equalsIgnoreCase("3gp")) {
                        return 8;
                    } else if (dbFile.getMimeType().equalsIgnoreCase("pdf")) {
                        return 9;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("story_mime")) {
                    return 11;
                } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equals("Video Call")) {
                    return 12;
                }
                if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equals("Audio Call")) {
                    return 13;
                }
                return 5;
            }
        }
        return 18;
    }
    private static String formatDayTimeHtml(long time) {
        Date date = new Date(time);
        // Weekday, month, day and year, in the device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d yyyy", Locale.getDefault());
        String dateFormatted = formatter.format(date);
        return dateFormatted;
    }

    public void clearCache() {
        if (mBitmapCache == null) return;
        // snapshot() returns a copy, so removing entries does not disturb the iteration.
        for( Long key : mBitmapCache.snapshot().keySet() )
        {
            mBitmapCache.remove( key );
        }
    }

    private boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
    /**
     * The output location is derived from the encrypted path with ".crypt" removed, the same rule
     * videoDownloadAction uses to find an existing copy.
     */
    private String getDecryptPath(String filePath) {
        return DecryptFiles.decrypt(filePath, activity.getResources().getString(R.string.kms_cmk_id), CacheHelper.getDecryptedDir(new File(filePath.replace(".crypt", "")).getName()).getAbsolutePath());
    }

    /**
     * Plays one clip through a new shared player and shows its seek bar and duration. Progress is
     * measured in milliseconds.
     */
    private void audioPlayer(DBFile dbFile,DBFileEncrypt dbFileEncrypt, TextView totalDuration, SeekBar seekBar, ImageButton btnPlay) {
        mediaPlayer = new MediaPlayer();

        try {
            if (dbFileEncrypt != null)
                mediaPlayer.setDataSource(getDecryptPath(dbFileEncrypt.getEncryptedFilePath()));
            else
                mediaPlayer.setDataSource(dbFile.getName());
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The seek bar and duration are shown only if playback actually started.
            if (mediaPlayer.isPlaying()) {
                seekBar.setVisibility(View.VISIBLE);
                totalDuration.setVisibility(View.VISIBLE);
            }
            duration = mediaPlayer.getDuration();
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            seekBar.setMax(duration);
            // The first tick runs one second later on the thread whose looper durationHandler was
            // created on.
            durationHandler.postDelayed(updateSeekBarTime, 1000);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    btnPlay.setImageResource(R.drawable.play);
                }
            });

        } catch (Exception e) {
            // On failure the icon reverts to play so the row does not stay in the pause state.
            Utils.reportException(e);
            btnPlay.setImageResource(R.drawable.play);
        }
    }

}
