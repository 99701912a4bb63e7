/*
 * Negative-button handler for the delete-chats dialog: it closes the dialog and hides the keyboard
 * for the activity's textDelete view, deleting nothing and leaving the selection as it was.
 */
package com.app.rcn.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DeleteChatsDismissListener implements DialogInterface.OnClickListener
{
    final AlertDialog alertDialog;
    final HomeActivity homeActivity;

    DeleteChatsDismissListener(final HomeActivity homeActivity, final AlertDialog alertDialog)
    {
        this.homeActivity=homeActivity;
        this.alertDialog=alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        alertDialog.dismiss();
        homeActivity.hiddenKeyboard(homeActivity.textDelete);
    }
}
