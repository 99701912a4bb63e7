package com.app.rcn.views.fakescreen;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

/**
 * Assigns News's tvTitle from its view tree, and unbind clears it.
 */
public class News_ViewBinding implements Unbinder {
    private News target;

    @UiThread
    public News_ViewBinding(News target) {
        // Takes the window's decor view as the root, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public News_ViewBinding(News target, View source) {
        this.target = target;

        // Throws if tvTitle is missing or is not a TextView.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        News target = this.target;
        // Unbinding twice throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
    }
}
