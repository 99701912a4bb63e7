/*
 * Draws side menu rows from parallel label and icon arrays and highlights the row at
 * clickedPosition. Clicking a row stores its position, redraws every row and reports the index
 * through ClickedMenuOption. updateClick moves the highlight from outside without calling the
 * callback. Every view property is reset on each getView call, so recycled rows never keep an old
 * highlight or visibility.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;

public class SliderMenuAdapter extends BaseAdapter {

    /**
     * -1 means no row is highlighted, and every row is drawn in the unselected colors.
     */
    int clickedPosition = -1;
    private String[] labels;
    private int[] icons;
    private Context context;
    private ClickedMenuOption interFace;

    public SliderMenuAdapter(Context context, ClickedMenuOption interFace, String[] labels, int[] icons, boolean isEmail, int clickPos) {
        this.context = context;
        this.interFace = interFace;
        this.labels = labels;
        this.icons = icons;
        this.clickedPosition = clickPos;
    }

    @Override
    public int getCount() {
        // The count comes from labels. icons is indexed by the same position, so it needs at least
        // as many entries.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.side_menu_row_view, null);
        }
        RelativeLayout rl_row = (RelativeLayout) convertView
                .findViewById(R.id.rl_row);
        TextView label = (TextView) convertView
                .findViewById(R.id.textView_option);
        label.setText(labels[position]);
        TextView tv_comingsoon = (TextView) convertView
                .findViewById(R.id.textView_coming_soon);
        tv_comingsoon.setVisibility(View.GONE);
        ImageView icon = (ImageView) convertView
                .findViewById(R.id.image_icon);
        icon.setImageResource(icons[position]);
        // The selected row gets a grey background and accent-colored text and icon, and every
        // other row is transparent with white text and icon.
        if (clickedPosition > -1) {
            if (position == clickedPosition) {
                rl_row.setBackgroundColor(context.getResources().getColor(R.color.grey_background));
                label.setTextColor(context.getResources().getColor(R.color.colorAccent));
                icon.setColorFilter(Color.parseColor("#703da0"));
            } else {
                rl_row.setBackgroundColor(context.getResources().getColor(R.color.transparent_color));
                label.setTextColor(context.getResources().getColor(R.color.white));
                icon.setColorFilter(Color.parseColor("#ffffff"));
            }
        } else {
            rl_row.setBackgroundColor(context.getResources().getColor(R.color.transparent_color));
            label.setTextColor(context.getResources().getColor(R.color.white));
            icon.setColorFilter(Color.parseColor("#ffffff"));
        }
        // The row at index 10 is shown only while the app's logs setting is enabled. Every other
        // row is always visible.
        if (position == 10) {
            if (AppController.getInstance().isLogsEnabled()) {
                rl_row.setVisibility(View.VISIBLE);
            } else {
                rl_row.setVisibility(View.GONE);
            }
        } else {
            rl_row.setVisibility(View.VISIBLE);
        }
        // The highlight is updated and redrawn before the listener is told, so the new selection
        // is already visible when the listener reacts.
        rl_row.setOnClickListener(v -> {
            clickedPosition = position;
            notifyDataSetChanged();
            interFace.clickedIndex(position);
        });
        return convertView;
    }

    /**
     * Sets the highlight without firing clickedIndex. A position outside 0 to getCount()-1 leaves
     * no row highlighted.
     */
    public void updateClick(int position) {
        this.clickedPosition = position;
        notifyDataSetChanged();
    }

    public interface ClickedMenuOption {
        void clickedIndex(int position);
    }
}
