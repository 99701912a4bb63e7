/*
 * Shows a three-column grid of a conversation's photos and videos plus its gboard messages,
 * grouped under date header rows. Loading runs in two AsyncTasks started together by updateData.
 * MediaTask fills medias from DBFile. MediaTaskGBoard fills mediasGBoard from DBMessage, then
 * builds the row list through setUpMediasData, sorts it and installs a fresh MediasAdapter. The
 * "user" string in the fragment arguments selects which folder and number are queried. A receiver
 * for download and new-message broadcasts, and an OK result from ViewImageActivity, each rerun the
 * whole load.
 */
package com.app.rcn.views.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.dataModel.MediaData;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.ChatItemClickHandler;
import com.app.rcn.handler.HandleDeleteImage;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.ViewImageActivity;
import com.app.rcn.views.adapter.MediasAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoInfo;

/**
 * Of the interface methods, handleImage(DBFile, DBMessage, int) does the work; the remaining
 * callbacks, plus handleViewStory and handleFile, have empty bodies.
 */
public class MediaFragment extends Fragment implements HandleDeleteImage, ChatItemClickHandler {

    @BindView(R.id.rv)
    RecyclerView recyclerView;

    /**
     * File rows from the last MediaTask run, newest id first; replaced wholesale on each reload
     * and read by setUpMediasData.
     */
    private ArrayList<DBFile> medias;
    /**
     * Gboard messages in ascending id order; stays null until the first MediaTaskGBoard finishes,
     * which setUpMediasData checks for.
     */
    private ArrayList<DBMessage> mediasGBoard = null;
    /**
     * Request code that ties ViewImageActivity's result back to onActivityResult.
     */
    private static final int OPERATE_PIC = 1000;
    /**
     * Replaced on every setUpMediaData call; setUserVisibleHint reaches the media player through
     * it.
     */
    MediasAdapter adapter;

    /**
     * Fragment arguments; their "user" string drives both queries and the header rule.
     */
    private Bundle receivedBundle;
    private UploadResponseReceiver mUploadResponseReceiver;
    private BaseActivity homeActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        receivedBundle = getArguments();
        ButterKnife.bind(this, view);
        homeActivity = ((BaseActivity) getActivity());
        // All four actions lead to the same full reload in UploadResponseReceiver.
        IntentFilter intentFilter = new IntentFilter("rcn.xmpp.update.newmessage");
        intentFilter.addAction("s3_group_image_downloaded");
        intentFilter.addAction("image_downloaded");
        intentFilter.addAction("rcn.xmpp.update.newgroupmessage");
        // The guard stops a recreated view from registering a second receiver on the activity;
        // onDestroy unregisters the one instance.
        if (mUploadResponseReceiver == null) {
            mUploadResponseReceiver = new UploadResponseReceiver();
            getActivity().registerReceiver(mUploadResponseReceiver, intentFilter);
        }

        // This runs before the fragment is resumed, so the resumed-only branch in
        // setUserVisibleHint does nothing here.
        setUserVisibleHint(true);
        initView(view);
        // First load; the rows reach the RecyclerView later, when MediaTaskGBoard's onPostExecute
        // runs.
        updateData();
        return view;
    }


    private void initView(View view) {
        Utils.loadPrefereedLanguage(homeActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Loads non-story DBFile rows whose mime type is jpg, 3gp, mp4 or gif, newest id first, into
     * medias; it never touches the view itself.
     */
    @SuppressLint("StaticFieldLeak")
    private class MediaTask extends AsyncTask<Void, Void, List<DBFile>> {

        @Override
        protected List<DBFile> doInBackground(Void... params) {
            String user = receivedBundle.getString("user");
            // The strings "null" and "0" count as no user, so for example user "0" takes the
            // second query, which covers every folder.
            boolean isUser = user != null && !user.equalsIgnoreCase("null") && !user.equalsIgnoreCase("0");
            List<DBFile> dbDecodedImages = new ArrayList<>();
            List<DBFile> image = isUser ? DBFile.find(DBFile.class,
                    "mime_type IN(?,?,?,?) AND folder=? AND IS_STORY=0", new String[]{"jpg", "3gp", "mp4", "gif", receivedBundle.getString("user")}, null, "ID DESC", null) :
                    DBFile.find(DBFile.class, "mime_type IN(?,?,?,?) AND IS_STORY=0", new String[]{"jpg", "3gp", "mp4", "gif"}, null, "ID DESC", null);
            dbDecodedImages.addAll(image);
            return dbDecodedImages;
        }

        @Override
        protected void onPostExecute(final List<DBFile> dbDecodedImages) {
            super.onPostExecute(dbDecodedImages);
            medias = new ArrayList<>(dbDecodedImages);
            // Drops a file only when its DBFileEncrypt record holds a real path that is missing on
            // disk. Files with no record, an empty path, or the status word Downloading, Paused or
            // Failed in place of a path are kept.
            Iterator<DBFile> iterator = medias.iterator();
            while (iterator.hasNext()) {
                DBFile dbFile = iterator.next();
                DBFileEncrypt encrypt = DBFileEncrypt.findFileById(String.valueOf(dbFile.getId()));
                if (encrypt != null && !TextUtils.isEmpty(encrypt.getEncryptedFilePath())) {
                    if (!encrypt.getEncryptedFilePath().equalsIgnoreCase("Downloading") &&
                            !encrypt.getEncryptedFilePath().equalsIgnoreCase("Paused") &&
                            !encrypt.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                        File encryptFile = new File(encrypt.getEncryptedFilePath());
                        if (!encryptFile.exists()) {
                            // Iterator.remove prunes in place without a
                            // ConcurrentModificationException.
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here. With AsyncTask's default serial executor, MediaTask's onPostExecute is
     * posted before MediaTaskGBoard runs, so medias is set by the time MediaTaskGBoard's
     * onPostExecute calls setUpMediaData.
     */
    private void updateData() {
        new MediaTask().execute();
        new MediaTaskGBoard().execute();
    }


    /**
     * Loads this user's gboard messages, then on the main thread triggers the rebuild of the whole
     * grid from both sources.
     */
    private class MediaTaskGBoard extends AsyncTask<Void, Void, List<DBMessage>> {

        @Override
        protected List<DBMessage> doInBackground(Void... params) {
            String user = receivedBundle.getString("user");
            String whereClause = "mime_type=? AND number = ?";
            // String.valueOf turns a missing user into the text "null", so the query always gets
            // two arguments.
            String args[] = new String[]{"gboard", String.valueOf(user)};
            List<DBMessage> images = DBMessage.find(DBMessage.class,
                    whereClause, args, null,
                    null, null);
            // Ascending by id; the final display order comes from the date sort in setUpMediaData.
            Collections.sort(images, new Comparator<DBMessage>() {
                public int compare(DBMessage o1, DBMessage o2) {
                    return (int) (o1.getId() - o2.getId());
                }
            });
            return images;
        }

        @Override
        protected void onPostExecute(final List<DBMessage> dbDecodedImages) {
            super.onPostExecute(dbDecodedImages);
            mediasGBoard = new ArrayList<>(dbDecodedImages);
            // Only this task's completion rebuilds the adapter, so each reload shows the file rows
            // and the gboard rows together.
            setUpMediaData();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back button.
            case android.R.id.home: {
                homeActivity.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void handleImage(DBFile file, DBMessage dbMessage, int index) {
        Intent intent = new Intent(getActivity(), ViewImageActivity.class);
        intent.putExtra("message", dbMessage);
        intent.putExtra("messageID", dbMessage != null ? dbMessage.getId() + "" : "");
        if (file != null) {
            intent.putExtra("fileDTO", (java.io.Serializable) file);
            DBFileEncrypt encryptFile = DBFileEncrypt.findFileById(String.valueOf(file.getId()));
            if (encryptFile != null) {
                intent.putExtra("encryptFileDTO", (java.io.Serializable) encryptFile);
            }
            intent.putExtra("fileId", file.getId() + "");
        }

        intent.putExtra("index", index);
        startActivityForResult(intent, OPERATE_PIC);
    }

    public void handleViewStory(Long storyId) {

    }

    @Override
    public void handleFile(File mediaPath) {

    }

    /**
     * Every handled action triggers the same full reload through updateData; actions outside the
     * switch are ignored.
     */
    public class UploadResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored.
            if (action == null)
                return;
            switch (action) {
                case "image_downloaded": {
                    long fileId = intent.getLongExtra("b_file_id", 0);
                    updateData();
                    break;
                }
                case "s3_group_image_downloaded": {
                    long fileId = intent.getLongExtra("b_file_id", 0);
                    updateData();
                    break;
                }
                case "rcn.xmpp.update.newmessage": {
                    long fileId = intent.getLongExtra("b_file_id", 0);
                    updateData();
                    break;
                }
                case "rcn.xmpp.update.newgroupmessage": {
                    updateData();
                    break;
                }
            }
        }
    }

    /**
     * When the fragment is resumed and becomes hidden, this resets the adapter's media player and
     * redraws the rows, so playback does not continue off screen.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (this.isResumed()) {
            if (isVisibleToUser) {
                Log.e("Media", "Media Fragment Visible");
            } else {
                Log.e("Media", "Media Fragment IN Visible");
                if (adapter != null && adapter.getMediaPlayer() != null) {
                    adapter.getMediaPlayer().reset();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the one registration made in onCreateView.
        if (mUploadResponseReceiver != null)
            getActivity().unregisterReceiver(mUploadResponseReceiver);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPERATE_PIC && resultCode == Activity.RESULT_OK) {
            updateData();

            Intent in = new Intent();
            in.setAction("media_deleted");
            in.putExtra("deleted", true);
            getActivity().sendBroadcast(in);
        }
    }


    /**
     * Builds rows of item type 1 (date header) and type 2 (media). Headers are added only when
     * "user" is not "own". The returned list holds the media rows that are not voice notes, under
     * their date headers.
     */
    private ArrayList<MediaData> setUpMediasData() {
        // Maps each date label to its media rows for the regrouping at the end.
        HashMap<String, ArrayList<MediaData>> mediaHashMap = new HashMap<>();
        String dateAgo = "";
        ArrayList<MediaData> listMedia = new ArrayList<>();
        // Pass over medias in newest-id order. A new header is emitted whenever a file's label
        // differs from the previous one. A file with an empty name still moves the label on but
        // adds no row.
        if (medias.size() > 0) {
            // A non-digit dateInMillis falls back to the current time, so such a file gets the
            // label of now.
            if (TextUtils.isDigitsOnly(medias.get(0).getDateInMillis()))
                dateAgo = Utils.getDateAgo(Long.parseLong(medias.get(0).getDateInMillis()));
            else dateAgo = Utils.getDateAgo(System.currentTimeMillis());
            if (!"own".equalsIgnoreCase(receivedBundle.getString("user")))
                listMedia.add(0, setDateData(medias.get(0).getDateInMillis(), dateAgo));
            for (DBFile media : medias) {
                String newDate = "";
                if (TextUtils.isDigitsOnly(media.getDateInMillis()))
                    newDate = Utils.getDateAgo(Long.parseLong(media.getDateInMillis()));
                else newDate = Utils.getDateAgo(System.currentTimeMillis());
                if (dateAgo.equals(newDate)) {
                    if (!TextUtils.isEmpty(media.getName()))
                        listMedia.add(setData(media, dateAgo));
                } else {
                    dateAgo = newDate;

                    if (!"own".equalsIgnoreCase(receivedBundle.getString("user")))
                        listMedia.add(setDateData(media.getDateInMillis(), dateAgo));
                    if (!TextUtils.isEmpty(media.getName()))
                        listMedia.add(setData(media, dateAgo));
                }
            }
        }
        // Gboard rows are appended after the file rows; this section inserts a header only at
        // index 0, for the first message's label.
        if (mediasGBoard != null && mediasGBoard.size() > 0) {
            dateAgo = Utils.getDateAgo(mediasGBoard.get(0).getDate().getTime());

            if (!"own".equalsIgnoreCase(receivedBundle.getString("user")))
                listMedia.add(0, setDateData(String.valueOf(mediasGBoard.get(0).getDate().getTime()), dateAgo));
            for (DBMessage media : mediasGBoard) {
                String newDate = "";
                newDate = Utils.getDateAgo(media.getDate().getTime());
                if (dateAgo.equals(newDate)) {
                    listMedia.add(setDataGBoard(media, dateAgo));
                } else {
                    dateAgo = newDate;
                    "own".equalsIgnoreCase(receivedBundle.getString("user"));
                    listMedia.add(setDataGBoard(media, dateAgo));
                }
            }
        }

        // First pass: one empty bucket per label of a type-2 non-voice row, so the get in the
        // second pass never returns null.
        for (MediaData mediaData : listMedia) {
            if (mediaData.getItemType() == 2 && !isVoiceNote(mediaData)) {
                String dataReceived = TextUtils.isDigitsOnly(mediaData.getDateInMillis()) ? Utils.getDateAgo(Long.parseLong(mediaData.getDateInMillis())) : Utils.getDateAgo(System.currentTimeMillis());
                mediaHashMap.put(dataReceived, new ArrayList<MediaData>());
            }
        }

        // The result is rebuilt here from the type-2 non-voice rows of listMedia plus one header
        // per label, so voice notes and the headers built into listMedia are not part of it.
        List<MediaData> imageList = new ArrayList<>();
        for (MediaData mediaData : listMedia) {
            if (mediaData.getItemType() == 2 && !isVoiceNote(mediaData)) {
                String dataReceived = TextUtils.isDigitsOnly(mediaData.getDateInMillis()) ? Utils.getDateAgo(Long.parseLong(mediaData.getDateInMillis())) : Utils.getDateAgo(System.currentTimeMillis());
                mediaHashMap.get(dataReceived).add(mediaData);
            }
        }
        // HashMap iteration order is unspecified. Each date gets one header, with the latest millis
        // among its media rows, ahead of its rows; setUpMediaData sorts the list afterwards.
        for (String key : mediaHashMap.keySet()) {
            // No bucket is empty at this point, because a key exists only when a row was put under
            // it.
            String latest = mediaHashMap.get(key).get(0).getDateInMillis();
            for (MediaData row : mediaHashMap.get(key))
                if (row.getDateInMillis().compareTo(latest) > 0) latest = row.getDateInMillis();
            // Example: rows "500" and "100" under one label give a header carrying "500". After
            // the descending sort the header, added first, stays ahead of the "500" row because
            // Collections.sort is stable.
            if (!"own".equalsIgnoreCase(receivedBundle.getString("user")))
                imageList.add(setDateData(latest, key));
            imageList.addAll(mediaHashMap.get(key));
        }
        // The cast holds because imageList was created as an ArrayList.
        return (ArrayList<MediaData>) imageList;
    }

    /**
     * Voice notes are recognised by a name ending in .3gp or .aif, ignoring case and surrounding
     * spaces. A file named "clip.3GP " is therefore kept out of the grid even though MediaTask
     * fetched it.
     */
    private boolean isVoiceNote(MediaData mediaData) {
        return mediaData != null && mediaData.getName().length() > 0 &&
                (mediaData.getName().toLowerCase().trim().endsWith(".3gp") || mediaData.getName().toLowerCase().trim().endsWith(".aif"));
    }

    /**
     * Header row (type 1): only the millis used for sorting and the display label carry data;
     * every other field is cleared.
     */
    private MediaData setDateData(String dateInMilliSec, String dateAgo) {
        MediaData mediaData = new MediaData();
        mediaData.setDateInMillis(dateInMilliSec);
        mediaData.setFileSize(null);
        mediaData.setFolder(null);
        mediaData.setImageData(null);
        mediaData.setItemType(1);
        mediaData.setMimeType(null);
        mediaData.setName(null);
        mediaData.setSent(false);
        mediaData.setStatus(0);
        mediaData.setStorageType(null);
        mediaData.setToken(null);
        mediaData.setDateAgo(dateAgo);
        return mediaData;
    }

    /**
     * Media row (type 2) copied from a DBFile, keeping the file's id in fileId.
     */
    private MediaData setData(DBFile dbFile, String dateAgo) {
        MediaData mediaData = new MediaData();
        mediaData.setDateInMillis(dbFile.getDateInMillis());
        mediaData.setFileSize(dbFile.getFileSize());
        mediaData.setFolder(dbFile.getFolder());
        mediaData.setImageData(dbFile.getImageData());
        mediaData.setItemType(2);
        mediaData.setMimeType(dbFile.getMimeType());
        mediaData.setName(dbFile.getName());
        mediaData.setSent(dbFile.isSent());
        mediaData.setStatus(dbFile.getStatus());
        mediaData.setStorageType(dbFile.getStorageType());
        mediaData.setToken(dbFile.getToken());
        mediaData.setDateAgo(dateAgo);
        mediaData.setFileId(dbFile.getId());
        return mediaData;
    }

    /**
     * Media row (type 2) for a gboard message. The millis come from the message date, the folder
     * from its number and the name from its text; the row is always marked sent.
     */
    private MediaData setDataGBoard(DBMessage dbMessage, String dateAgo) {
        MediaData mediaData = new MediaData();
        mediaData.setDateInMillis(String.valueOf(dbMessage.getDate().getTime()));
        mediaData.setFileSize(null);
        mediaData.setFolder(dbMessage.getNumber());
        mediaData.setImageData(null);
        mediaData.setItemType(2);
        mediaData.setMimeType(dbMessage.getMimeType());
        mediaData.setName(dbMessage.getMsg());
        mediaData.setSent(true);
        mediaData.setStatus(0);
        mediaData.setStorageType(null);
        mediaData.setToken(null);
        mediaData.setDateAgo(dateAgo);
        mediaData.setFileId(dbMessage.getId());
        return mediaData;
    }

    /**
     * Sorts all rows by their dateInMillis text, newest first, then installs a new adapter and a
     * new layout manager on the RecyclerView.
     */
    private void setUpMediaData() {
        ArrayList<MediaData> list = setUpMediasData();
        Collections.sort(list, new Comparator<MediaData>() {
            @Override
            public int compare(MediaData o1, MediaData o2) {
                return o2.getDateInMillis().compareTo(o1.getDateInMillis());
            }
        });

        // The fragment is passed to the adapter's constructor and also set as its
        // ChatItemClickHandler.
        adapter = new MediasAdapter(getActivity(), this, list);
        adapter.setiChatItemClickHandler(this);
        GridLayoutManager flm = new GridLayoutManager(homeActivity, 3);
        // Three columns: a header row (type 1) spans the full width, and a media cell (type 2)
        // takes one column.
        flm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 1:
                        return 3;
                    case 2:
                        return 1;
                    default:
                        return -1;
                }
            }
        });
        recyclerView.setLayoutManager(flm);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void payMoney(String message, int amount) {

    }

    @Override
    public void cancelMoneyRequest(String messageId, String conversationID) {

    }

    @Override
    public void declineMoneyRequest(String messageId, String conversationID) {

    }

    @Override
    public void resendMessage(String messageId) {

    }

    @Override
    public void handleImage(String mediaPath, String youtubeId, String youtubeThumbnail) {

    }

    @Override
    public void handleYoutube(String youtubeLink, String mediaPath) {

    }

    @Override
    public void handleLinks(String links) {

    }

    @Override
    public void moveToPosition(int pos) {

    }

    @Override
    public void moveToUnreadPosition(int pos) {

    }

    @Override
    public void handleImageGBoard(final DBFile dbFile) {

    }

    @Override
    public void handleImageGBoard(String mId, final String identifyKey, final String imageType) {

    }

    @Override
    public void handleLongPress(DBMessage dbMessage, int position) {

    }

    @Override
    public void jumpToLastPosition(int lastResponse) {

    }

    /**
     * Plays a local video in GiraffePlayer, titled with the file name and kept in portrait when
     * full screen. A null or empty path only shows a toast.
     */
    public void playVideo (String filePath)
    {
        if(!TextUtils.isEmpty(filePath)) {

            VideoInfo videoInfo = new VideoInfo(filePath)
                    .setTitle(new File(filePath).getName())
                    .setAspectRatio(1)
                    .setShowTopBar(true)
                    .setPortraitWhenFullScreen(true);
            GiraffePlayer.play(getActivity(), videoInfo);
        }
        else
        {
            Toast.makeText(getActivity(), "Sorry, this video can't be played", Toast.LENGTH_LONG).show();
        }
    }
}
