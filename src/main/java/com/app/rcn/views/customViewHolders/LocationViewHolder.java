/*
 * Shows a chat message that carries a shared location: the constructor fixes the side-specific
 * look once, and bindData fills the views for each message the adapter hands it. bindData parses
 * the message text as JSON, loads a static map image for the coordinates through loadImage, and
 * wires taps on the bubble and map to showDirections, which opens a navigation intent. It then
 * sets the delivery-status icon for outgoing messages; for incoming unseen ones it sends a read
 * notice over XMPP, one kind for groups and another for one-to-one chats. Because holders are
 * recycled, bindData first clears listeners, the pending image load and the address so nothing
 * carries over from an earlier message.
 */
package com.app.rcn.views.customViewHolders;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.xep22.SendDisplayedMessage;
import com.app.rcn.xmpp.xep22.SendGroupReadStatus;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout bubble_layout;
    public ImageView tvStatus;
    public TextView tvTime;
    public TextView tvTimeFrom;
    public RelativeLayout relativeMsg;
    public AppCompatImageView markerYou;
    public ProgressBar progressBarYou;
    private TextView tvLocAddress;
    public ImageView imgMapYou;
    /**
     * 12-hour clock with an AM/PM marker in the device locale, so 14:05 is shown as 02:05 PM in an
     * English locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    public TextView textView_fromId_forImage ;
    public TextView tvDeliveredStatus ;

    public RelativeLayout rl_bubble_layout ,bubble_layout_parent_image;
    public TextView textViewUnreadMsg;
    private TextView textViewHeader;
    public RelativeLayout rlNewMsg;

    /**
     * isMyMessage is fixed for the holder's life: it picks end or start alignment, whether the
     * outgoing time view (tvTime) or the incoming one (tvTimeFrom) is shown, the bubble
     * background, and black or white address text. bindData does not redo these settings, so a
     * holder built for one side keeps that look for every message bound to it.
     */
    public LocationViewHolder(View itemView , boolean isMyMessage) {
        super(itemView);

        textView_fromId_forImage = (TextView) itemView.findViewById(R.id.textView_fromId_forImage);
        tvDeliveredStatus = (TextView) itemView.findViewById(R.id.tvDeliveredStatus);
        tvStatus = (ImageView) itemView.findViewById(R.id.tvStatus);
        tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        tvTimeFrom = itemView.findViewById(R.id.tvTimeFrom);
        relativeMsg = (RelativeLayout) itemView.findViewById(R.id.relativeMsg);
        markerYou = (AppCompatImageView) itemView.findViewById(R.id.markerYou);
        progressBarYou = (ProgressBar) itemView.findViewById(R.id.progressYou);
        bubble_layout = (LinearLayout) itemView.findViewById(R.id.bubble_layout);
        tvLocAddress = itemView.findViewById(R.id.tvLocAddress);
        rl_bubble_layout = (RelativeLayout) itemView.findViewById(R.id.rl_bubble_layout);
        imgMapYou = itemView.findViewById(R.id.imgMapYou);
        textViewUnreadMsg = itemView.findViewById(R.id.txtview_unread_msg);
        textViewHeader = itemView.findViewById(R.id.tvDateHeader);
        rlNewMsg = (RelativeLayout) itemView.findViewById(R.id.rl_new_msg);
        bubble_layout_parent_image = (RelativeLayout) itemView.findViewById(R.id.bubble_layout_parent_image);

        if (isMyMessage) {
            bubble_layout.setGravity(Gravity.END);
        }
        else {
            bubble_layout.setGravity(Gravity.START);
        }

        tvTime.setVisibility(isMyMessage ? View.VISIBLE : View.GONE);
        tvTimeFrom.setVisibility(isMyMessage ? View.GONE : View.VISIBLE);
        relativeMsg.setBackgroundResource(isMyMessage ? R.drawable.rounded_edittext_default : R.drawable.left_chat_view);
        tvLocAddress.setTextColor( isMyMessage ? AppController.getInstance().getColor(R.color.black) :
                AppController.getInstance().getColor(R.color.white));

    }

    /**
     * The message text is expected to be JSON with "lat", "lng" and "locAddress". If the text is
     * empty, the location parts are cleared and only the time and status parts are filled.
     */
    public void bindData(DBMessage dbMessage, String toUserId) {
        // Both time views get the same text; the constructor already hid the one not used for this
        // side.
        tvTime.setText(timeFormat.format(dbMessage.getDate()));
        tvTimeFrom.setText(timeFormat.format(dbMessage.getDate()));

        String msg =  dbMessage.getMsg();

        // Resets everything a recycled holder may still carry: old click targets, an in-flight or
        // finished map load, and the previous address. Clearing the image load keeps an earlier
        // request from finishing into this view after it shows another message.
        bubble_layout.setOnClickListener(null);
        imgMapYou.setOnClickListener(null);
        RavnGlide.with(imgMapYou.getContext()).clear(imgMapYou);
        imgMapYou.setImageResource(R.drawable.map_dummy);
        tvLocAddress.setText(null);

        if (!TextUtils.isEmpty(msg)) {

            String lati = null;
            String longi = null;
            String locAddress = null;

            try {
                // getString throws for a missing key, so parsing stops at the first absent field.
                // Without "lat" nothing is set; without "locAddress" the coordinates are still
                // used and the address stays null. Invalid JSON is reported and leaves all three
                // null.
                JSONObject jsonObject = new JSONObject(msg);
                lati = jsonObject.getString("lat");
                longi = jsonObject.getString("lng");
                locAddress = jsonObject.getString("locAddress");

            } catch (JSONException e) {
                Utils.reportException(e);
            }

            // The map and tap handlers are set only when both coordinates are present; otherwise
            // the placeholder from the reset stays and taps do nothing.
            if (!TextUtils.isEmpty(lati) && !TextUtils.isEmpty(longi)) {
                progressBarYou.setVisibility(View.GONE);
                markerYou.setVisibility(View.VISIBLE);
                loadImage(Double.parseDouble(lati), Double.parseDouble(longi), imgMapYou, markerYou, progressBarYou);

                // Copies into effectively final locals so the anonymous listener can capture them.
                String finalLati = lati;
                String finalLongi = longi;
                bubble_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDirections(finalLati,finalLongi);
                    }
                });

                imgMapYou.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the map image is forwarded to the bubble, so both share one
                        // handler, showDirections.
                        bubble_layout.performClick();
                    }
                });
            }

            // Runs even when the coordinates were missing, so the address may show on its own, or
            // be set to null.
            tvLocAddress.setText(locAddress);

        }

        if (dbMessage.isMyMsg()) {
            tvStatus.setVisibility(View.VISIBLE);

            // The sent status picks the icon. NotSent shows pending. Sent shows a single tick,
            // which is replaced by the seen double tick if isSeen, or else by the plain double
            // tick if isDelivered. isSeen is checked first, so a message that is both seen and
            // delivered shows the seen icon.
            if (dbMessage.getSent() != null && dbMessage.getSent() == Constants.MessageDeliveryStatus.NotSent) {
                // Message is still not sent
                tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
            } else if (dbMessage.getSent() != null && dbMessage.getSent() == Constants.MessageDeliveryStatus.Sent) {
                // Message Sent
                tvStatus.setImageResource(R.mipmap.ic_chats_single_tick);

                if (dbMessage.isSeen()) { // If message delivered & read both
                    tvStatus.setImageResource(R.mipmap.ic_chats_seen_double_tick);
                } else if (dbMessage.isDelivered()) { // Only message Delivered
                    tvStatus.setImageResource(R.mipmap.ic_chats_double_tick);
                }
            }
        }
        else {
            // Incoming messages show no status icon; the pending image is set anyway so the hidden
            // view holds a known icon.
            tvDeliveredStatus.setText("");

            tvStatus.setVisibility(View.GONE);
            tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);

            // While the stored message is not marked seen, each bind sends a read notice. Groups
            // use SendGroupReadStatus with the message id, toUserId and a room address built from
            // getNumber(). One-to-one chats use SendDisplayedMessage with the message id and the
            // active user's address.
            if (!dbMessage.isSeen()) {
                String strFrom = AppController.getInstance().getActiveUser() + "@203.0.113.10";

                if (dbMessage.isGroup()) {
                    new SendGroupReadStatus(dbMessage.getMessageId(), toUserId, dbMessage.getNumber() + "@muclight.203.0.113.10").sendMessage();
                } else {
                    SendDisplayedMessage sendDisplayedMsg = new SendDisplayedMessage(dbMessage.getMessageId(), strFrom);
                    sendDisplayedMsg.sendMessage();
                }
            }

        }
    }

    /**
     * Builds a static map URL centred on the coordinates, at zoom 16 and 400x200 pixels. For
     * latitude 12.5 and longitude 77.25 it gives center=12.5,77.25. The URL is loaded as a bitmap,
     * with the map placeholder shown until the image arrives.
     */
    private void loadImage(double latitude, double longitude, ImageView destinationImageView, AppCompatImageView markerYou, ProgressBar progressBarYou) {
        String url = String.format(destinationImageView.getContext().getString(R.string.static_map_api) + "/maps/api/staticmap?center=%s,%s&zoom=16&size=400x200&maptype=roadmap&key=YOUR_API_KEY"
                , String.valueOf(latitude), String.valueOf(longitude));
        markerYou.setVisibility(View.VISIBLE);
        // The automatic disk cache strategy lets a revisited location reuse a cached image instead
        // of fetching the same URL again.
        RavnGlide.with(destinationImageView.getContext())
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.map_dummy)
                .into(destinationImageView);

    }

    /**
     * Opens navigation to the coordinates through a navigation URI, with setPackage limiting the
     * intent to one maps app. The intent is started from AppController's instance rather than an
     * Activity, which is why FLAG_ACTIVITY_NEW_TASK is added. If that package is not installed,
     * startActivity throws ActivityNotFoundException and a toast says no app was found.
     */
    private void showDirections(String finalLati, String finalLongi) {
        Uri gmapIntentUri = null;
        try {
            gmapIntentUri = Uri.parse("google.navigation:q=" + finalLati + "," + finalLongi);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapIntentUri);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mapIntent.setPackage("com.google.android.apps.maps");
            AppController.getInstance().startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(AppController.getInstance(), R.string.no_app_found, Toast.LENGTH_LONG).show();
        }
    }
}
