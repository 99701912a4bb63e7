/*
 * Reacts to each connectivity broadcast. When a connection exists, it waits six seconds and then
 * reconnects to the chat server, but only if the app is not in the background at that moment. When
 * no connection exists, it sends the "rcn.xmpp.networkstatuschange" broadcast restricted to this
 * app's own package.
 */
package com.app.rcn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.Utils;

import java.text.SimpleDateFormat;

public class NetworkChangeReceiver extends BroadcastReceiver {

    SimpleDateFormat ft = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz");

    @Override
    public void onReceive(final Context c, Intent intent) {
        saveLog(c, "NETWORK STATUS CHANGE");
        if (Utils.haveNetworkConnection(c)) {
            // check internet connection
            saveLog(c, "NETWORK STATUS CONNECTED");
            // The Handler binds to the current thread's Looper, so the delayed Runnable runs on
            // the thread that received the broadcast.
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    // Foreground status is checked when the delay expires, not when the broadcast
                    // arrives.
                    if (!Utils.isApplicationBroughtToBackground(c)) {
                        RavnHandler.shared().connectChatServer(c);
                    }
                }
            };
            handler.postDelayed(r, 6000); // 6 seconds
        } else {
            saveLog(c, "NETWORK STATUS NOT CONNECTED");
            Intent inte = new Intent("rcn.xmpp.networkstatuschange");
            // setPackage limits delivery to receivers inside this app.
            inte.setPackage(c.getPackageName());
            inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.sendBroadcast(inte);
        }
    }

    private void saveLog(Context c, String msg) {
    }

}
