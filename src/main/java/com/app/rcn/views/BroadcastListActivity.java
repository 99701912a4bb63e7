/*
 * Puts every screen into one container view made in code: the list fragment first, then a list's
 * info through the back stack; edit requests come as EventBus events, taken only between onStart
 * and onStop, and answered with a dialog that hands the choice to the event's listener.
 */
package com.app.rcn.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.app.rcn.R;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.events.EventEditBroadcastList;
import com.app.rcn.views.fragments.BroadcastInfoFragment;
import com.app.rcn.views.fragments.BroadcastListFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Hosts the broadcast lists; a list's info replaces them until Back. A long press on a list asks
 * whether to rename it or edit its description.
 */
public class BroadcastListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id gives add and replace their target view.
        container.setId(R.id.container);
        setContentView(container);
        // After recreation the fragment manager restores the fragment already added, so adding
        // only on a fresh start keeps one list fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new BroadcastListFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so events posted while stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The broadcast's id goes in as the "broadcastId" argument; the back stack entry lets Back
     * restore the list.
     */
    public void switchToInfo(DBBroadcast broadcast) {
        Bundle arguments = new Bundle();
        arguments.putString("broadcastId", broadcast.getBroadcastId());
        BroadcastInfoFragment info = new BroadcastInfoFragment();
        info.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, info)
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    public void onEditBroadcastList(final EventEditBroadcastList event) {
        String[] edits = {getString(R.string.enter_broadcast_name), getString(R.string.enter_broadcast_description)};
        // Item positions 0 and 1 become codes 1 and 2, so the order of edits must match those
        // codes.
        new AlertDialog.Builder(event.getActivity())
                .setItems(edits, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 1 renames the list, 2 edits its description
                        event.getListener().onClickEditBroadcast(which + 1, event.getBroadcast());
                    }
                })
                .show();
    }
}
