/*
 * Edit text that reports when the user starts and stops typing and can take images inserted by the
 * keyboard. It registers itself as its own text watcher, so each text change reports typing
 * started once and then restarts an 800 ms timer whose expiry reports typing stopped. A separate
 * watcher set through setTextWatcher receives the before and on change callbacks. A commit content
 * listener set before the input connection is created turns on rich content from the keyboard.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.os.Handler;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class IsTypingEditText extends AppCompatEditText implements TextWatcher {

  /**
   * Milliseconds without a text change before typing counts as stopped.
   */
  private static final int TypingInterval = 800;

  private OnTypingModified typingChangedListener;
  private boolean currentTypingState = false;
  private Handler handler = new Handler();
  private TextWatcher textWatcher;
  private InputConnectionCompat.OnCommitContentListener commitContentListener;

  public IsTypingEditText(Context context) {
    super(context);
    addTextChangedListener(this);
  }

  public IsTypingEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    addTextChangedListener(this);
  }

  public void setOnTypingModified(OnTypingModified listener) {
    typingChangedListener = listener;
  }

  /**
   * Clears the state only when a listener exists, so the next edit after a pause reports typing
   * started again.
   */
  private Runnable stoppedTypingNotifier = new Runnable() {
    @Override public void run() {
      if (typingChangedListener != null) {
        typingChangedListener.onIsTypingModified(IsTypingEditText.this, false);
        currentTypingState = false;
      }
    }
  };

  public interface OnTypingModified {
    public void onIsTypingModified(EditText et, boolean isTyping);
  }

  @Override public void afterTextChanged(Editable s) {
    if (typingChangedListener != null) {
      if (!currentTypingState) {
        typingChangedListener.onIsTypingModified(IsTypingEditText.this, true);
        currentTypingState = true;
      }

      // Removing the pending notifier first means a burst of edits posts only one stop report, 800
      // ms after the last edit.
      handler.removeCallbacks(stoppedTypingNotifier);
      handler.postDelayed(stoppedTypingNotifier, TypingInterval);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    if (textWatcher != null) {
      textWatcher.beforeTextChanged(s, start, count, after);
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

    if (textWatcher != null) {
      textWatcher.onTextChanged(s, start, before, count);
    }
  }

  public void setTextWatcher(TextWatcher textWatcher) {
    this.textWatcher = textWatcher;
  }

  /** Takes the pictures and GIFs a keyboard inserts; without a listener the keyboard is offered none. */
  public void setOnCommitContentListener(InputConnectionCompat.OnCommitContentListener listener) {
    commitContentListener = listener;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection connection = super.onCreateInputConnection(outAttrs);
    // A null connection from the superclass is returned as it is, since there is nothing to wrap.
    if (commitContentListener == null || connection == null) {
      return connection;
    }
    // Only GIF, PNG and JPEG are advertised to the keyboard, and the wrapper passes committed
    // content of those types to the listener.
    EditorInfoCompat.setContentMimeTypes(outAttrs, new String[]{"image/gif", "image/png", "image/jpeg"});
    return InputConnectionCompat.createWrapper(connection, outAttrs, commitContentListener);
  }
}
