/*
 * Supplies an AdapterView with one row per alias, pairing aliasArray[i] with the title at the same
 * index in aliasTitleArray. Each row shows that title next to an icon that Glide loads from the
 * value Utils.getMipmapFromAlias returns for the alias name.
 */
package com.app.rcn.views.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.utils.Utils;

public class DecoyOptionAdapter  extends BaseAdapter {

    Activity activity;
    String[] aliasArray;
    String[] aliasTitleArray;
    public DecoyOptionAdapter(Activity activity, String[] aliasArray, String[] aliasTitle) {
        super();
        this.activity = activity;
        this.aliasArray = aliasArray;
        this.aliasTitleArray = aliasTitle;
    }

    /**
     * The count comes from aliasArray alone, so aliasTitleArray needs at least as many entries, or
     * getView throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getCount() {
        return aliasArray.length;
    }

    /**
     * Items are identified by position only: the boxed index is returned rather than the alias
     * string.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rootView, ViewGroup viewGroup) {
        // A recycled row view passed in is only rebound; a new one is inflated only when none is
        // given.
        if(rootView==null) {
            rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_decoy_option, null);
        }
        String aliasName = aliasArray[position];
        String aliasTitle = aliasTitleArray[position];
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imgDecoyIcon);
        TextView textView = (TextView) rootView.findViewById(R.id.tvDecoyTitle);
        textView.setText(aliasTitle);
        // The value is boxed as an Integer, which Glide loads as an Android resource id rather
        // than as a URL or file.
        RavnGlide.with(activity)
                .load(Integer.valueOf(Utils.getMipmapFromAlias(aliasName)))
                .into(imageView);
        return rootView;
    }
}
