/*
 * Binds the account settings screen's views and click handlers to an AccountSettingsActivity. The
 * one-argument constructor uses the activity window's decor view as the lookup root. The
 * two-argument constructor fills four required view fields and attaches debounced listeners that
 * forward clicks to back() and changeProfilePicture(). unbind() reverses both steps and may run
 * once per binding, since it clears target and a second call throws.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AccountSettingsActivity_ViewBinding implements Unbinder {
    private AccountSettingsActivity target;

    /**
     * Kept so unbind() can detach the back button's listener; the other view field does the same
     * for the profile-picture label.
     */
    private View view2131361942;

    private View view2131363396;

    @UiThread
    public AccountSettingsActivity_ViewBinding(AccountSettingsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AccountSettingsActivity_ViewBinding(final AccountSettingsActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup throws if the id is missing or the view is not of the given class, so a
        // layout lacking any of these views fails here.
        target.profilePicture = Utils.findRequiredViewAsType(source, R.id.profile_pic, "field 'profilePicture'", CircleImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
        view = Utils.findRequiredView(source, R.id.btnBack, "method 'back'");
        view2131361942 = view;
        // The debouncing listener drops clicks that arrive in quick succession, so a double tap
        // calls back() once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
        view = Utils.findRequiredView(source, R.id.tvUserProfilePicture, "method 'changeProfilePicture'");
        view2131363396 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.changeProfilePicture();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AccountSettingsActivity target = this.target;
        // Reading target into a local and nulling the field first makes a repeated unbind() hit
        // this check rather than touching views that were already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.profilePicture = null;
        target.tvTitle = null;
        target.viewPager = null;
        target.tabLayout = null;

        // Listeners are removed before the view references are dropped, so the anonymous listeners
        // no longer hold the activity.
        view2131361942.setOnClickListener(null);
        view2131361942 = null;
        view2131363396.setOnClickListener(null);
        view2131363396 = null;
    }
}
