/*
 * Lists chat messages that are bare web links. Rows whose text is not a plain URL, or that carry
 * the listed media or quote markers, are hidden. Tapping the link text or the row opens the URL in
 * TermsAndPoliciesActivity. Tapping "see message" opens ChatActivity with the message's sender
 * number.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.TermsAndPoliciesActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The message list is held by reference, and rows are read from it by position.
     */
    private ArrayList<DBMessage> localMediaData;



    public LinksAdapter(Context context, ArrayList<DBMessage> data) {
        this.context = context;
        this.localMediaData = data;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.links_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DBMessage mediaData = localMediaData.get(position);

        final ItemViewHolder baseHolder = (ItemViewHolder) holder;
        final String msg = mediaData.getMsg();
        if (msg != null) {
            Pattern urlPattern = Patterns.WEB_URL;
            Matcher matcher = urlPattern.matcher(msg);

            // A row is shown only when the whole message matches Patterns.WEB_URL and contains
            // none of the listed markers. When msg is null, the container's visibility is left as
            // the recycled row had it.
            if (!matcher.matches() || msg.contains(".gif") || msg.contains("quoteMsg") || msg.contains("originalMsg") || msg.contains("ravnencryptfiles") || msg.contains("ravnfiles")) {
                baseHolder.container.setVisibility(View.GONE);
            } else {

                baseHolder.links.setText(msg);

                try {
                    if (!TextUtils.isEmpty(msg)) {
                        // The short form keeps text up to three characters past the last dot. For
                        // "host.xyz/path", the last dot is at 4, giving substring(0, 8) =
                        // "host.xyz". If fewer than three characters follow the last dot, as in
                        // "ab.cd", the end index passes the length. The exception is then reported
                        // and links1 keeps its previous text.
                        String linkValid = msg.substring(0, msg.lastIndexOf(".") + 4);
                        baseHolder.links1.setText(linkValid);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    Utils.reportException(e);
                }
            }
        }

        // All listeners capture this position's message and text, so they are set again on every
        // bind.
        baseHolder.seeMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkSelected(mediaData);
            }
        });

        baseHolder.links.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(msg);
            }
        });

        baseHolder.links1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(msg);
            }
        });

        baseHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(msg);
            }
        });


    }

    private void openBrowser(String link) {

        // A null or empty link does nothing.
        if (TextUtils.isEmpty(link)) return;
        try {
            Intent detail = new Intent(context, TermsAndPoliciesActivity.class);
            detail.putExtra("url", link.contains("http") ? "" + Uri.parse(link) : "" + Uri.parse("http://" + link));
            context.startActivity(detail);
        } catch (Exception e) {
            // Any failure to start the viewer shows a toast instead of crashing.
            Toast.makeText(context, R.string.no_application_found_view, Toast.LENGTH_LONG).show();
        }
    }

    private void linkSelected(DBMessage message) {
        // The sender is set as the active user before the chat screen opens with the same number.
        AppController.getInstance().setActiveUser(message.getNumber());
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("active_chat_with", message.getNumber());
        context.startActivity(intent);
    }


    @Override
    public int getItemCount() {
        return localMediaData.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Returning the position gives every row its own view type, so holders are reused only for the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds the full link, its shortened form, the "see message" action and the row container.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView links;
        TextView links1;
        TextView seeMessage;
        RelativeLayout container;

        public ItemViewHolder(View itemView) {
            super(itemView);
            links = (TextView) itemView.findViewById(R.id.links);
            links1 = (TextView) itemView.findViewById(R.id.links1);
            seeMessage = (TextView) itemView.findViewById(R.id.seeMessage);
            container = (RelativeLayout) itemView.findViewById(R.id.container);
        }
    }
}
