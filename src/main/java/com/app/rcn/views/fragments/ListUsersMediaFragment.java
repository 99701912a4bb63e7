/*
 * Shows the user's media grouped into folders in a vertical RecyclerView, merging stored files
 * with "gboard" messages. Each load runs MediaTask then MediaTaskGBoard. MediaTask rebuilds the
 * shared mapFolders from DBFile rows, and MediaTaskGBoard adds converted DBMessage rows to that
 * same map, sorts it by key and hands it to a new NewUserMediaAdapter. The adapter is only set in
 * MediaTaskGBoard, so the list shows a complete load only when MediaTask's results are already in
 * the map. Loads are started on view creation, on resume, when the page becomes visible and on
 * each listed broadcast.
 */
package com.app.rcn.views.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.views.adapter.NewUserMediaAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ListUsersMediaFragment extends Fragment {


    private String[] filters = {"All", "Recent", "By Date"};
    /**
     * Folder key to its files; written by both tasks on the main thread and reset at the start of
     * every MediaTask result.
     */
    HashMap<String, List<DBFile>> mapFolders = null;
    private RecyclerView listView;
    private BroadcastReceiver mReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_users_media, container, false);
        listView = (RecyclerView) view.findViewById(R.id.list_users_media);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);
        // Any of the six actions below triggers a full reload: the map is replaced and both tasks
        // are queued again.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                switch (intent.getAction()) {

                    case "rcn.xmpp.newmessage":
                    case "rcn.xmpp.newgroupmessage":
                    case "image_downloaded":
                    case "s3_group_image_downloaded":
                    case "rcn.xmpp.update.newmessage":
                    case "rcn.xmpp.update.newgroupmessage":

                        mapFolders = new HashMap<>();
                        new MediaTask().execute();
                        new MediaTaskGBoard().execute();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter("rcn.xmpp.newmessage");
        filter.addAction("rcn.xmpp.newgroupmessage");
        filter.addAction("image_downloaded");
        filter.addAction("s3_group_image_downloaded");
        filter.addAction("rcn.xmpp.update.newmessage");
        filter.addAction("rcn.xmpp.update.newgroupmessage");

        // The receiver is registered here and unregistered in onDestroyView.
        getActivity().registerReceiver(mReceiver, filter);


        // Drops folders left from an earlier view so the reload starts empty; on first creation
        // the map from onCreate is still empty and nothing is cleared.
        if (mapFolders != null && mapFolders.size() > 0)
            mapFolders.clear();

        // The two tasks are queued in this order so the folder map from files exists before the
        // gboard entries are merged and the adapter is built.
        new MediaTask().execute();
        new MediaTaskGBoard().execute();

        return view;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapFolders = new HashMap<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming reloads from the database so files added while the fragment was paused appear.
        if (mapFolders != null && mapFolders.size() > 0)
            mapFolders.clear();

        new MediaTask().execute();
        new MediaTaskGBoard().execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads each time the page becomes visible to the user; a hidden page keeps its current
        // list.
        if (isVisibleToUser) {
            if (mapFolders != null && mapFolders.size() > 0)
                mapFolders.clear();

            new MediaTask().execute();
            new MediaTaskGBoard().execute();

        }
    }

    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch absorbs that case.
        try {
            if (getActivity() != null && mReceiver != null)
                getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears cached thumbnails when the fragment is destroyed, keeping any file whose path
        // contains ".enc".
        File f = new File(CacheHelper.getThumbsDir());
        if (f.isDirectory()) {
            // list() can return null on an I/O error, which the check below guards against.
            String[] files = f.list();
            if (files != null && files.length > 0)
                for (int i = 0; i < files.length; i++) {
                    File myFile = new File(f, files[i]);
                    if (myFile.getAbsolutePath().contains(".enc")) {
                        //keep encrypted thumbnails
                    } else
                        myFile.delete();
                }
        }
    }

    /**
     * Loads non-story media files off the main thread, then groups them by folder on the main
     * thread.
     */
    private class MediaTask extends AsyncTask<Void, Void, List<DBFile>> {


        @Override
        protected List<DBFile> doInBackground(Void... params) {

            String[] mimeTypes = {"jpg", "mp4", "pdf", "3gp"};
            // The four mime types fill the four placeholders in order; IS_STORY = 0 leaves stories
            // out.
            List<DBFile> chunks = DBFile.find(DBFile.class, "mime_type IN(?,?,?,?) AND IS_STORY = 0", mimeTypes, null, null, null);
            if (chunks != null && chunks.size() > 0)
                Collections.sort(chunks, new Comparator<DBFile>() {
                    @Override
                    public int compare(DBFile o1, DBFile o2) {
                        // Orders by ascending id, so within each folder files end up in insertion
                        // order; for ids 7 and 3 the result is 4, placing 3 first. A null on
                        // either side compares as equal.
                        return o1 != null && o2 != null ? (int) (o1.getId() - o2.getId()) : 0;
                    }
                });

            return chunks;
        }

        @Override
        protected void onPostExecute(List<DBFile> chunks) {
            super.onPostExecute(chunks);
            // Each load starts the folders afresh: loads queued one after another would otherwise
            // add the same files again.
            mapFolders = new HashMap<>();
            try {

                if (chunks != null && chunks.size() > 0) {
                    for (DBFile chunkMessage : chunks) {
                        if (chunkMessage == null || TextUtils.isEmpty(chunkMessage.getFolder()))
                            continue;

                        // The folder already has a list: the file is appended with no
                        // encrypted-file check.
                        if (mapFolders != null && mapFolders.size() > 0 && !TextUtils.isEmpty(chunkMessage.getFolder()) && mapFolders.get(chunkMessage.getFolder()) != null) {

                            List<DBFile> mChunkData = mapFolders.get(chunkMessage.getFolder());
                            if (mChunkData == null)
                                mChunkData = new ArrayList<>();

                            mChunkData.add(chunkMessage);

                            mapFolders.put(chunkMessage.getFolder(), mChunkData);
                        } else {
                            // First file seen for this folder: it is checked alone, and the folder
                            // is created only if it survives. If it is dropped, the next file of
                            // the same folder takes this branch again, so only a folder's first
                            // kept file is ever checked.
                            List<DBFile> mChunkData = new ArrayList<>();
                            mChunkData.add(chunkMessage);
                            List<DBFile> itemsToBeRemoved = new ArrayList<>();
                            DBFileEncrypt encryptedMessage = null;
                            for (DBFile message : mChunkData) {

                                encryptedMessage = DBFileEncrypt.findFileById(String.valueOf(message.getId()));
                                // The encrypted path may hold a status word instead of a path;
                                // "Downloading", "Paused" and "Failed" are skipped so in-progress
                                // or failed downloads are not treated as missing files.
                                if (encryptedMessage != null && !TextUtils.isEmpty(encryptedMessage.getEncryptedFilePath()) && !encryptedMessage.getEncryptedFilePath().equalsIgnoreCase("Downloading") && !encryptedMessage.getEncryptedFilePath().equalsIgnoreCase("Paused") && !encryptedMessage.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                    if (!new File(encryptedMessage.getEncryptedFilePath()).exists()) {
                                        itemsToBeRemoved.add(message);
                                    }
                                }

                            }

                            //Drop entries whose encrypted file no longer exists
                            mChunkData.removeAll(itemsToBeRemoved);
                            // An empty list is never stored, so every value put here has at least
                            // one file.
                            if (mChunkData.size() > 0)
                                mapFolders.put(chunkMessage.getFolder(), mChunkData);

                        }
                    }
                }


                // The user's own folder is renamed to "0" so that, after MediaTaskGBoard's key
                // sort, it comes before keys starting with a letter or with the digits 1 to 9.
                // Without it, "0" is still added with a null list, so the map is never empty after
                // this task.
                if (mapFolders != null && mapFolders.containsKey("Own")) {
                    mapFolders.put("0", mapFolders.remove("Own"));
                }else{
                    mapFolders.put("0",null);
                }


            } catch (Exception e) {

            }

        }
    }

    /**
     * Builds one representative per folder: the last file of each list, whose name is overwritten
     * with the folder's size. A folder holding 3 files yields its last file renamed "3". The
     * DBFile objects in the map are changed in place.
     */
    private List<DBFile> getListOfAllFolderThumbs(HashMap<String, List<DBFile>> mChunkMessage) {
        List<DBFile> list = new ArrayList<>();
        for (String item : mChunkMessage.keySet()) {
            List<DBFile> chunkMessage = mChunkMessage.get(item);
            if (chunkMessage.size() > 0) {
                DBFile message = chunkMessage.get(chunkMessage.size() - 1);
                message.setName(String.valueOf(chunkMessage.size()));
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Loads messages whose mime type is "gboard", turns each into an in-memory DBFile in the
     * folder named by the message's number, then publishes the combined map to the adapter.
     */
    private class MediaTaskGBoard extends AsyncTask<Void, Void, List< DBMessage>> {


        @Override
        protected List< DBMessage> doInBackground(Void... params) {

            String[] mimeTypes = {"gboard"};
            // The single placeholder takes "gboard"; the rows are then sorted by ascending id just
            // as in MediaTask.
            List< DBMessage> chunks = DBMessage.find(DBMessage.class, "mime_type= ? ", mimeTypes, null, null, null);
            if (chunks != null && chunks.size() > 0)
                Collections.sort(chunks, new Comparator<DBMessage>() {
                    @Override
                    public int compare(DBMessage o1, DBMessage o2) {
                        return o1 != null && o2 != null ? (int) (o1.getId() - o2.getId()) : 0;
                    }
                });

            return chunks;
        }

        @Override
        protected void onPostExecute(List< DBMessage> chunks) {
            super.onPostExecute(chunks);
            try {

                if (chunks != null && chunks.size() > 0) {

                    //move the own folder to key "0"
                    if (mapFolders.containsKey("Own")) {
                        mapFolders.put("0", mapFolders.remove("Own"));
                    }

                    for (DBMessage chunkMessage : chunks) {
                        if (chunkMessage == null || TextUtils.isEmpty(chunkMessage.getNumber()))
                            continue;

                        // File folders and message numbers share one key space, so a message whose
                        // number equals an existing folder key joins that folder's list.
                        if (mapFolders != null && mapFolders.size() > 0 && !TextUtils.isEmpty(chunkMessage.getNumber()) && mapFolders.get(chunkMessage.getNumber()) != null) {

                            List<DBFile> mChunkData = mapFolders.get(chunkMessage.getNumber());
                            if (mChunkData == null)
                                mChunkData = new ArrayList<>();

                            // The DBFile built here is not stored; it carries the message text as
                            // its name, no size or image data, and the message date as
                            // milliseconds since the epoch in text form.
                            DBFile message = new DBFile();
                            message.setName(chunkMessage.getMsg());
                            message.setMimeType(chunkMessage.getMimeType());
                            message.setFolder(chunkMessage.getNumber());
                            message.setFileSize(null);
                            // A message with no date throws here; the catch below absorbs it and
                            // the adapter is then not replaced for this load.
                            message.setDateInMillis(String.valueOf(chunkMessage.getDate().getTime()));
                            message.setImageData(null);
                            mChunkData.add(message);

                            if (mChunkData.size() > 0)
                                mapFolders.put(chunkMessage.getNumber(), mChunkData);
                        } else {
                            List<DBFile> mChunkData = new ArrayList<>();
                            DBFile message = new DBFile();
                            message.setName(chunkMessage.getMsg());
                            message.setMimeType(chunkMessage.getMimeType());
                            message.setFolder(chunkMessage.getNumber());
                            message.setFileSize(null);
                            message.setDateInMillis(String.valueOf(chunkMessage.getDate().getTime()));
                            message.setImageData(null);
                            mChunkData.add(message);
                            List<DBFile> itemsToBeRemoved = new ArrayList<>();
                            DBFileEncrypt encryptedMessage = null;
                            // Same missing-encrypted-file check as in MediaTask, applied to the
                            // single converted entry.
                            for (DBFile message1 : mChunkData) {

                                encryptedMessage = DBFileEncrypt.findFileById(String.valueOf(message1.getId()));
                                if (encryptedMessage != null && !TextUtils.isEmpty(encryptedMessage.getEncryptedFilePath()) && !encryptedMessage.getEncryptedFilePath().equalsIgnoreCase("Downloading") && !encryptedMessage.getEncryptedFilePath().equalsIgnoreCase("Paused") && !encryptedMessage.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                    if (!new File(encryptedMessage.getEncryptedFilePath()).exists()) {
                                        itemsToBeRemoved.add(message1);
                                    }
                                }

                            }

                            //Drop entries whose encrypted file no longer exists
                            mChunkData.removeAll(itemsToBeRemoved);
                            if (mChunkData.size() > 0)
                                mapFolders.put(chunkMessage.getNumber(), mChunkData);

                        }
                    }
                }

                // After MediaTask the map always has key "0", so this holds whether or not any
                // gboard messages were found.
                if (mapFolders != null && mapFolders.size() > 0) {
                    List<Map.Entry<String, List<DBFile>>> list = new LinkedList<Map.Entry<String, List<DBFile>>>(mapFolders.entrySet());

                    // Sort the folders by key
                    Collections.sort(list, new Comparator<Map.Entry<String, List<DBFile>>>() {
                        public int compare(Map.Entry<String, List<DBFile>> o1, Map.Entry<String, List<DBFile>> o2) {
                            // Plain string order, not numeric: keys "9", "123" and "0" sort as
                            // "0", "123", "9".
                            return (o1.getKey()).compareTo(o2.getKey());
                        }
                    });

                    // Copy the sorted entries into an ordered map
                    LinkedHashMap<String, List<DBFile>> tempMsgMap = new LinkedHashMap<>();
                    for (Map.Entry<String, List<DBFile>> entry : list) {
                        tempMsgMap.put(entry.getKey(), entry.getValue());
                    }


                    // A new adapter is created on every completed load, replacing the previous one
                    // with the full current map.
                    NewUserMediaAdapter adapter = new NewUserMediaAdapter(getActivity(), tempMsgMap);
                    listView.setAdapter(adapter);
                }


            } catch (Exception e) {

            }

        }
    }
}
