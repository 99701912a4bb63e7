package com.app.rcn.views.fakescreen;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

/**
 * Assigns GamerNews's topBar and tvTitle from its view tree, and unbind clears them.
 */
public class GamerNews_ViewBinding implements Unbinder {
    private GamerNews target;

    @UiThread
    public GamerNews_ViewBinding(GamerNews target) {
        // Uses the window's decor view as the root, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public GamerNews_ViewBinding(GamerNews target, View source) {
        this.target = target;

        // Throws if either id is missing or has another view type.
        target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", RelativeLayout.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GamerNews target = this.target;
        // A binding can be cleared only once, and a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topBar = null;
        target.tvTitle = null;
    }
}
