/*
 * Shows one app-wide, non-cancelable, full-screen progress dialog with an animated custom layout
 * and a message. The dialog is held in a static field. showDialog dismisses any dialog still
 * showing before creating a new one, and dismissDialog closes the current one.
 */
package com.app.rcn.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;

public class CommonProgressDialog {

    /**
     * Shared by every call, so only the most recently created dialog is tracked; a second
     * showDialog replaces the first.
     */
    private static ProgressDialog mProgressDialog;

    public static ProgressDialog showDialog(Activity activity, String msg) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Utils.reportException(e);
            }
        }

        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setCancelable(false);

        // The dialog is shown before setContentView and the view lookups below, so the custom
        // layout replaces the default ProgressDialog content.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            try {
                mProgressDialog.show();
            } catch (Exception e) {
                Utils.reportException(e);
            }
        }

        mProgressDialog.setContentView(R.layout.dialog_bg_korrax_animation);
        ImageView koreaxAnimView = (ImageView) mProgressDialog.findViewById(R.id.imageView_korrax_anim);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.flip);
        koreaxAnimView.setAnimation(animation);
        TextView textView = (TextView) mProgressDialog.findViewById(R.id.textView_msg);

        textView.setText(msg);
        // Sizes the dialog window to the full display width and height. The transparent background
        // leaves all visible drawing to the layout.
        mProgressDialog.getWindow().setLayout(activity.getWindow().getWindowManager().getDefaultDisplay().getWidth(), activity.getWindow().getWindowManager().getDefaultDisplay().getHeight());
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return mProgressDialog;
    }

    /**
     * Throws NullPointerException if called before any showDialog; dismissDialog checks for null
     * before calling it.
     */
    public static boolean isShowing() {
        return mProgressDialog.isShowing();
    }

    public static void dismissDialog() {

        if (mProgressDialog != null) {
            if (isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
