/*
 * Binds the fragment's contact_list field to the ListView with id contact_list in the given view,
 * and unbind sets it back to null; calling unbind twice throws IllegalStateException.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class SendStoryToFriendsFragment_ViewBinding implements Unbinder {
    private SendStoryToFriendsFragment target;

    @UiThread
    public SendStoryToFriendsFragment_ViewBinding(SendStoryToFriendsFragment target, View source) {
        this.target = target;

        // Throws if no view with that id exists or it is not a ListView.
        target.contact_list = Utils.findRequiredViewAsType(source, R.id.contact_list, "field 'contact_list'", ListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SendStoryToFriendsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes a repeat unbind fail rather than run twice.
        this.target = null;

        target.contact_list = null;
    }
}
