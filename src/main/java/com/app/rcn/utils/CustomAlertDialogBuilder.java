/*
 * Wraps an AlertDialog.Builder around an inflated custom layout holding a title, an editable text
 * field prefilled with a value, and OK and Cancel text buttons. Callers attach click listeners to
 * the two buttons, create the dialog, and read the field's current text through getEditTextValue.
 */
package com.app.rcn.utils;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.rcn.R;

public class CustomAlertDialogBuilder {

    private TextView editText;
    private String title;
    private String value;
    private TextView tvOk;
    private TextView tvCancel;
    private AlertDialog.Builder builder;

    public TextView getEditText() {
        return editText;
    }

    public CustomAlertDialogBuilder(Activity activity, String title, String value) {
        builder = new AlertDialog.Builder(activity);
        LayoutInflater inflaterObj = activity.getLayoutInflater();
        View customPrefDialog = inflaterObj.inflate(R.layout.custom_pref_dialog, null);
        TextView titleTextView = (TextView) customPrefDialog.findViewById(R.id.titleTextView);
        tvCancel = (TextView) customPrefDialog.findViewById(R.id.tvCancel);
        tvOk = (TextView) customPrefDialog.findViewById(R.id.tvOK);
        editText = (EditText) customPrefDialog.findViewById(R.id.editText);

        titleTextView.setText(title);
        // A null value leaves the layout's own default text in the field.
        if (value != null) {
            editText.setText("");
            editText.append(value);
        }

        builder.setView(customPrefDialog);
    }


    public AlertDialog create() {
        return builder.create();
    }

    /**
     * The listener goes on a TextView in the custom layout, not a builder button, so a click does
     * not dismiss the dialog unless the listener does it.
     */
    public void setOkClickListener(View.OnClickListener listener) {
        tvOk.setOnClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {

        tvCancel.setOnClickListener(listener);
    }

    public String getEditTextValue() {
        return editText.getText().toString();
    }
}
