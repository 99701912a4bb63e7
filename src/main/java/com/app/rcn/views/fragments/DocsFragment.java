/*
 * Lists the PDF files stored for one folder as a three-column grid grouped under date headers. The
 * folder comes from the "user" argument. Each onResume runs DocsTask, which queries DBFile off the
 * main thread, newest first. onPostExecute copies the results into docs and, when there are any,
 * builds MediaData rows and installs a new adapter with a GridLayoutManager. Item type 1 marks a
 * header row and type 2 a file row; the span lookup lets headers fill a whole row.
 */
package com.app.rcn.views.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.dataModel.MediaData;
import com.app.rcn.database.DBFile;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.adapter.DocsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DocsFragment extends Fragment {
    /**
     * Arguments holding the "user" folder name; DocsTask reads it on its background thread.
     */
    private Bundle receivedBundle;
    @BindView(R.id.rv)
    RecyclerView recyclerView;
    BaseActivity homeActivity;

    /**
     * Query results, newest first; replaced on every resume and read by setUpMediasData.
     */
    private ArrayList<DBFile> docs;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_media, container, false);
        receivedBundle = getArguments();
        ButterKnife.bind(this, view);
        homeActivity = ((BaseActivity) getActivity());

        initView(view);

        return view;
    }


    private void initView(View view) {
        Utils.loadPrefereedLanguage(homeActivity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Queries again on every resume, so files added while the fragment was hidden show up.
        new DocsTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class DocsTask extends AsyncTask<Void, Void, List<DBFile>> {

        @Override
        protected List<DBFile> doInBackground(Void... voids) {
            // Only rows whose mime_type is "pdf" and whose folder equals the "user" argument,
            // ordered by DATE_IN_MILLIS from newest to oldest.
            return DBFile.find(DBFile.class,"mime_type=? AND folder=?",new String[]{"pdf", receivedBundle.getString("user")},null,"DATE_IN_MILLIS DESC",null);
        }

        @Override
        protected void onPostExecute(List<DBFile>  dbFiles) {
            super.onPostExecute(dbFiles);
            docs = new ArrayList<>(dbFiles);
            // With no matching files the grid keeps whatever adapter it already had.
            if(docs.size()>0) {
                setUpMediaData();
            }
        }
    }
    private void setUpMediaData() {
        final ArrayList<MediaData> mediaDataArrayList = setUpMediasData();

        final DocsAdapter adapter = new DocsAdapter(homeActivity, mediaDataArrayList);
        // Three columns: a span of 3 fills the row, a span of 1 takes one cell.
        GridLayoutManager manager = new GridLayoutManager(homeActivity, 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // date headers span the full row, files take one cell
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
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The first pass walks the files in order, inserting a header whenever Utils.getDateAgo's
     * label changes. The map then groups file rows by label, and one header per key is
     * regenerated. Because LinkedHashMap keeps first-insertion order, a label seen again later
     * joins its first group: labels A, A, B, A give H(A) f1 f2 H(B) f3 H(A) f4 at first, and
     * finally H(A) f1 f2 f4 H(B) f3.
     */
    private ArrayList<MediaData> setUpMediasData() {
        HashMap<String,ArrayList<MediaData>> h=new LinkedHashMap<>();
        ArrayList<MediaData> mediaDataArrayList = new ArrayList<>();
        if(docs.size()>0){
            String date1 = Utils.getDateAgo(Long.parseLong(docs.get(0).getDateInMillis()));
            mediaDataArrayList.add(0,setDateData(docs.get(0).getDateInMillis(), date1));
            for(DBFile file: docs){
                String date2 = Utils.getDateAgo(Long.parseLong(file.getDateInMillis()));
                if(date1.equals(date2)){
                    mediaDataArrayList.add(setData(file, date1));
                }
                else {
                mediaDataArrayList.add(setDateData(file.getDateInMillis(), date2));
                mediaDataArrayList.add(setData(file, date2));
                date1 = date2;
                }
            }
        }
        for(MediaData md:mediaDataArrayList){
            // Putting a label again only replaces its empty list; the key keeps its first
            // position.
            if(md.getItemType() == 2)
                h.put(Utils.getDateAgo(Long.parseLong(md.getDateInMillis())),new ArrayList<>());
        }
        ArrayList<MediaData> finalList=new ArrayList<>();
        for(MediaData md: mediaDataArrayList){
            // Headers from the first pass are skipped here; only file rows go into the buckets.
            if(md.getItemType() == 2)
                h.get(Utils.getDateAgo(Long.parseLong(md.getDateInMillis()))).add(md);
        }

        for(String datestr1 : h.keySet()){

            // Each bucket holds at least one file, since keys come only from file rows; the header
            // takes the first file's millis.
            finalList.add(setDateData(h.get(datestr1).get(0).getDateInMillis(), datestr1));
            finalList.addAll(h.get(datestr1));
        }
        return finalList;
    }

    /**
     * date is the raw millis string and date1 its display label; every file field stays null
     * because a header shows only the label.
     */
    private MediaData setDateData(final String date, final String date1) {
        final MediaData m = new MediaData();
        m.setDateInMillis(date);
        m.setFileSize(null);
        m.setFolder(null);
        m.setImageData(null);
        m.setItemType(1);
        m.setMimeType(null);
        m.setName(null);
        m.setSent(false);
        m.setStatus(0);
        m.setStorageType(null);
        m.setToken(null);
        m.setDateAgo(date1);
        return m;
    }

    /**
     * Copies the stored file's fields into a type-2 row and keeps its database id for the adapter.
     */
    private MediaData setData(DBFile file, final String date1) {
        final MediaData m = new MediaData();
        m.setDateInMillis(file.getDateInMillis());
        m.setFileSize(file.getFileSize());
        m.setFolder(file.getFolder());
        m.setImageData(file.getImageData());
        m.setItemType(2);
        m.setMimeType(file.getMimeType());
        m.setName(file.getName());
        m.setSent(file.isSent());
        m.setStatus(file.getStatus());
        m.setStorageType(file.getStorageType());
        m.setToken(file.getToken());
        m.setDateAgo(date1);
        m.setFileId(file.getId());
        return m;
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseActivity.setIsKeepAliveInBackground(true);
    }

}
