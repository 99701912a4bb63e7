/*
 * Lists stored messages that contain links, either for one user or for all users. onCreateView
 * inflates the media layout, keeps the argument bundle, binds the RecyclerView and applies the
 * preferred language. Each onResume starts a LinksTask, which runs the DBMessage query in the
 * background. Its onPostExecute copies the result into links and, only when the list is non-empty,
 * installs a new adapter and layout manager. With an empty result, the RecyclerView keeps whatever
 * adapter it had before.
 */
package com.app.rcn.views.fragments;

import android.annotation.SuppressLint;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.adapter.LinksAdapter;

import java.util.ArrayList;
import java.util.List;

public class LinksFragment extends Fragment {

    @BindView(R.id.rv)
    RecyclerView recyclerView;
    /**
     * The cast requires the host to extend BaseActivity. The same reference serves as the context
     * for the adapter and the layout manager.
     */
    BaseActivity homeActivity;
    private Bundle receivedBundle;
    private ArrayList<DBMessage> links;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_media, container, false);

        receivedBundle = getArguments();
        ButterKnife.bind(this, view);
        homeActivity = (BaseActivity) getActivity();

        initView(view);

        return view;
    }

    private void initView(View view) {
        Utils.loadPrefereedLanguage(homeActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        new LinksTask().execute();
    }

    private void setUpMediaData() {
        // A fresh adapter and layout manager are created on every non-empty load, replacing the
        // previous ones.
        LinksAdapter adapter = new LinksAdapter(homeActivity, links);
        LinearLayoutManager layoutManager = new LinearLayoutManager(homeActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Being an inner class, the task reads receivedBundle and writes links on the fragment
     * directly.
     */
    @SuppressLint("StaticFieldLeak")
    class LinksTask extends AsyncTask<Void, Void, List<DBMessage>> {

        @Override
        protected List<DBMessage> doInBackground(Void... voids) {
            // A non-empty "user" argument limits the query to that user's link messages. A null
            // bundle, or a missing or empty user, loads all link messages.
            return receivedBundle != null && !TextUtils.isEmpty(receivedBundle.getString("user")) ?
                    DBMessage.linkMessages(receivedBundle.getString("user")) :
                    DBMessage.findAllLinkMessages();

        }

        @Override
        protected void onPostExecute(List<DBMessage> dbMessages) {
            super.onPostExecute(dbMessages);
            // The copy relies on the query returning a list; new ArrayList throws
            // NullPointerException for a null result.
            links = new ArrayList<>(dbMessages);
            if (links.size() > 0) {
                setUpMediaData();
            }
        }
    }
}
