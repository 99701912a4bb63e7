package com.app.rcn.utils;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Movement method for chat texts. A tap on a link (a URL span, or a web address written in the
 * text) or on an "@name" mention is reported to the listener with its type; mentions are
 * reported as LinkType.NONE. A long press reports the whole text.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    public interface OnTextViewClickMovementListener {

        void onLinkClicked(String linkText, LinkType linkType);

        void onLongClick(String text);
    }

    public enum LinkType {
        /**
         * An "@name" mention, or a span that is no known kind of link.
         */
        NONE,
        WEB_URL,
        EMAIL_ADDRESS,
        PHONE
    }

    /**
     * "@" and a user name at the start of a word; "@bob," and "@bob." give "@bob".
     */
    private static final Pattern MENTION = Pattern.compile("@[\\w\\-]+(\\.[\\w\\-]+)*");

    private final OnTextViewClickMovementListener mListener;
    private final GestureDetector mGestureDetector;
    private TextView mWidget;
    private Spannable mBuffer;

    public TextViewClickMovement(OnTextViewClickMovementListener listener, Context context) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new SimpleOnGestureListener());
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        mWidget = widget;
        mBuffer = buffer;
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    private class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            int offset = getOffset(event);
            URLSpan[] spans = mBuffer.getSpans(offset, offset, URLSpan.class);
            if (spans.length > 0) {
                String url = spans[0].getURL();
                mListener.onLinkClicked(url, getLinkType(url));
                return true;
            }
            String word = getWordAt(mBuffer.toString(), offset);
            Matcher mention = MENTION.matcher(word);
            if (mention.lookingAt()) {
                mListener.onLinkClicked(mention.group(), LinkType.NONE);
                return true;
            }
            if (word.length() > 0 && Patterns.WEB_URL.matcher(word).matches()) {
                mListener.onLinkClicked(word, LinkType.WEB_URL);
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            mListener.onLongClick(mBuffer.toString());
        }
    }

    /**
     * The text offset under the touch point.
     */
    private int getOffset(MotionEvent event) {
        int x = (int) event.getX() - mWidget.getTotalPaddingLeft() + mWidget.getScrollX();
        int y = (int) event.getY() - mWidget.getTotalPaddingTop() + mWidget.getScrollY();
        Layout layout = mWidget.getLayout();
        if (layout == null) {
            return 0;
        }
        int line = layout.getLineForVertical(y);
        return layout.getOffsetForHorizontal(line, x);
    }

    /**
     * The run of non-blank characters around offset, e.g. a tap on "b" in "hi @bob! x" gives
     * "@bob!".
     */
    private static String getWordAt(String text, int offset) {
        if (offset < 0 || offset > text.length()) {
            return "";
        }
        int start = offset;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        int end = offset;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return text.substring(start, end);
    }

    private static LinkType getLinkType(String url) {
        if (url.startsWith("mailto:") || Patterns.EMAIL_ADDRESS.matcher(url).matches()) {
            return LinkType.EMAIL_ADDRESS;
        }
        if (url.startsWith("tel:") || Patterns.PHONE.matcher(url).matches()) {
            return LinkType.PHONE;
        }
        if (Patterns.WEB_URL.matcher(url).matches()) {
            return LinkType.WEB_URL;
        }
        return LinkType.NONE;
    }
}
