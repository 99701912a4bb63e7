/*
 * Lists stories from the last seven days, one entry per day that has at least one story, newest
 * day first. onCreateView binds the RecyclerView and onViewCreated gives it a vertical list
 * layout. Every onResume starts LoadMyStories, which queries DBMessage off the main thread and
 * groups the messages by calendar day. setMyStoriesAdapter then sorts and shows them.
 */
package com.app.rcn.views.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.dataModel.MyStoriesModel;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.HomeActivity;
import com.app.rcn.views.adapter.MyStoriesAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyStoriesFragment extends Fragment
{
    @BindView(R.id.recyclerViewMyStories)
    RecyclerView recyclerViewMyStories;


    private HomeActivity homeActivity;
    private MyStoriesAdapter myStoriesAdapter;


    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.mystories_fragment_layout, container, false);
        ButterKnife.bind(this, view);
        // The cast requires a HomeActivity host; any other host throws ClassCastException.
        homeActivity = (HomeActivity) getActivity();
        Utils.loadPrefereedLanguage(homeActivity);
        return view;
    }

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews()
    {
        recyclerViewMyStories.setLayoutManager(new LinearLayoutManager(homeActivity));
        recyclerViewMyStories.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Back from the viewer, whose Delete may have removed a story.
        updateData();
    }

    public void updateData()
    {
        new LoadMyStories().execute();
    }

    /**
     * Sorts the given list in place, newest date first, and builds a new adapter; it attaches the
     * adapter only when the RecyclerView is bound.
     */
    void setMyStoriesAdapter (List<MyStoriesModel> list)
    {
        Collections.sort(list, new Comparator<MyStoriesModel>() {
            @Override
            public int compare (MyStoriesModel o1, MyStoriesModel o2)
            {
                return  o2.getDate().compareTo(o1.getDate());
            }
        });
        myStoriesAdapter = new MyStoriesAdapter(homeActivity, list);
        if (recyclerViewMyStories != null)
        {
            recyclerViewMyStories.setAdapter(myStoriesAdapter);
        }
    }

    /**
     * Raw AsyncTask: the result travels in the listMyStories field. That field stays null when the
     * query returns null, and onPostExecute then leaves the list as it was.
     */
    class LoadMyStories extends AsyncTask
    {
        List<MyStoriesModel> listMyStories;

        @Override
        protected Object doInBackground (Object[] objects)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // The cutoff is now minus six days at the same time of day, passed as a millis string.
            calendar.add(Calendar.DAY_OF_YEAR, -6);

            calendar.getTime();
            List<DBMessage> dbMessageList = DBMessage.lastWeekStories("" + calendar.getTimeInMillis());

            if (dbMessageList != null)
            {
                List<DBMessage> tempDbMessageList;
                listMyStories = new ArrayList<>();
                List<MyStoriesModel> _listMyStories = listMyStories;
                // Seven day slots, from six days ago (i = -6) to today (i = 0), each checked
                // against every fetched message.
                for (int i = -6; i <= 0; i++)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    cal.add(Calendar.DAY_OF_YEAR, i);

                    Date date = cal.getTime();
                    tempDbMessageList = new ArrayList<>();
                    MyStoriesModel myStoriesModel = new MyStoriesModel();
                    myStoriesModel.setDate(date);
                    // Date.getDay returns the day of the week, 0 for Sunday, not the day of the
                    // month.
                    myStoriesModel.setDay("" + date.getDay());
                    for (int j = 0; j < dbMessageList.size(); j++)
                    {
                        DBMessage m = dbMessageList.get(j);
                        Calendar c = Calendar.getInstance();
                        c.setTime(m.getDate());
                        Date checkDate = c.getTime();
                        // Matches on month, year and weekday. Within seven consecutive days each
                        // weekday occurs once, so each slot matches exactly one calendar day.
                        if (checkDate.getMonth() == date.getMonth() && checkDate.getDay() == date.getDay() && checkDate.getYear() == date.getYear())
                        {
                            tempDbMessageList.add(m);
                            // The same list instance is set on every match, so the model keeps one
                            // list that grows.
                            myStoriesModel.setList(tempDbMessageList);
                        }
                    }
                    // Days without messages get no entry.
                    if (myStoriesModel.getList() != null && !myStoriesModel.getList().isEmpty())
                    {
                        _listMyStories.add(myStoriesModel);
                    }
                }
                listMyStories = _listMyStories;
            }
            return null;
        }

        @Override
        protected void onPostExecute (Object o)
        {
            super.onPostExecute(o);

            if (listMyStories != null)
            {
                setMyStoriesAdapter(listMyStories);
            }
        }
    }
}
