/*
 * Handles taps on links in a TextView by passing the link's URL to a UserInfo callback instead of
 * letting the base class act on it. getInstance stores the callback and context in static weak
 * references and returns one shared instance. The most recent caller's callback therefore receives
 * every later tap, and a callback that has been garbage-collected makes link taps do nothing.
 */
package com.app.rcn.views;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CustomLinkMovementMethod extends LinkMovementMethod {

    /**
     * Weak references keep these static fields from holding a screen in memory after it is gone.
     */
    private static WeakReference<Context> movementContext;
    /**
     * Receives the URL of a clicked link
     * */
    private static WeakReference<UserInfo> userInfo;

    private static CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        // Only a finger lift is checked; other actions, and lifts that miss a link, go to
        // LinkMovementMethod.
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point to text-layout coordinates by removing padding and adding
            // scroll, e.g. y=120 with 20 top padding and 300 scrolled lands at layout y=400.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns the spans covering that offset; if several overlap, only
            // the first is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String userId = link[0].getURL();
                UserInfo info = userInfo != null ? userInfo.get() : null;
                if (info != null) {
                    info.showUserInfo(userId);
                }
                // Returns true even when no callback is set, so the tap is consumed either way.
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public static MovementMethod getInstance(Context context, UserInfo info) {
        userInfo = new WeakReference<>(info);
        movementContext = new WeakReference<>(context);
        return linkMovementMethod;
    }

}
