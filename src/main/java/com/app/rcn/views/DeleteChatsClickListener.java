/*
 * Positive-button handler for a delete-chats confirmation dialog. It closes the dialog, hides the
 * keyboard tied to the activity's textDelete view, then hands the selected chats to
 * HomeActivity.deleteSelectedChats.
 */
package com.app.rcn.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.HashMap;

class DeleteChatsClickListener implements DialogInterface.OnClickListener
{
    final AlertDialog alertDialog;
    /**
     * Raw map of the chats picked for deletion, passed on unchanged.
     */
    final HashMap selectedChats;
    final HomeActivity homeActivity;

    DeleteChatsClickListener(final HomeActivity homeActivity,final AlertDialog alertDialog,final HashMap selectedChats)
    {
        this.homeActivity=homeActivity;
        this.alertDialog=alertDialog;
        this.selectedChats=selectedChats;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        alertDialog.dismiss();
        homeActivity.hiddenKeyboard(homeActivity.textDelete);
        homeActivity.deleteSelectedChats(selectedChats);
    }
}
