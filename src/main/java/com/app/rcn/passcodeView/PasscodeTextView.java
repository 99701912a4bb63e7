/*
 * A numeric, masked input field that watches its own text. After every change it looks up the
 * limit set by the length filter and compares it with the text length. When they are equal it
 * hands the text to the completion listener. All three constructors end in the same init, so the
 * field behaves alike whether built in code or from a layout.
 */
package com.app.rcn.passcodeView;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Field for a numeric passcode, shown masked. When the input reaches the field's maximum length
 * (android:maxLength), the whole passcode is handed to the {@link OnCompletionListener}.
 */
public class PasscodeTextView extends AppCompatEditText {

    /**
     * Null until setOnCompletionListener is called; the watcher reads it at each change, so it can
     * be set or replaced at any time.
     */
    private OnCompletionListener onCompletionListener;

    public PasscodeTextView(Context context) {
        super(context);
        init();
    }

    public PasscodeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasscodeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // init runs after the superclass has applied the layout attributes, so this input type
        // replaces any inputType given in XML.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Read again on every change, so a limit changed later through setFilters is
                // honoured.
                int maxLength = getMaxLength();
                // The test is equality, so the listener fires each time the length reaches the
                // limit. With maxLength 4, typing the fourth digit fires it; deleting one and
                // typing again fires it again. Without a length filter the limit is -1 and it
                // never fires.
                if (onCompletionListener != null && maxLength > 0 && s.length() == maxLength) {
                    onCompletionListener.onCompleted(s.toString());
                }
            }
        });
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    /**
     * The length set by android:maxLength, or -1 when the field has none.
     */
    private int getMaxLength() {
        // When several length filters are set, the first one decides.
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return -1;
    }
}
