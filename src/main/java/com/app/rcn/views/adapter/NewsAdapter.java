/*
 * Fills a ListView with news rows showing a headline, an HTML description and a thumbnail. Tapping
 * a row opens the details screen with the news object and a header string chosen by the adapter's
 * news type.
 */
package com.app.rcn.views.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBNews;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.fakescreen.FakeScreenDetailsActivity;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private List<DBNews> data;
    private Constants.NewsType type;
    private Activity activity;

    public NewsAdapter(Activity activity, List<DBNews> data, Constants.NewsType type) {
        this.data = data;
        this.activity = activity;
        this.type = type;
    }

    /**
     * Chooses the header from the type: news, finance or sports detail. Any other type sends an
     * empty header.
     */
    public void newsListSelected(DBNews news){
        String head="";
        if (this.type== Constants.NewsType.News) {
            head =activity.getResources().getString(R.string.news_detail);
        } else if(type== Constants.NewsType.Finance){
            head =activity.getResources().getString(R.string.finance_detail);
        } else if(type== Constants.NewsType.Sports){
            head =activity.getResources().getString(R.string.sports_detail);
        }

        Intent i = new Intent(activity, FakeScreenDetailsActivity.class);
        // putExtra with an object compiles only if DBNews is Serializable or Parcelable. The whole
        // record travels in the intent.
        i.putExtra("fake_screen_api_object", news);
        i.putExtra("key_strHeader", head);
        activity.startActivity(i);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int i) {
        return this.data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row's position serves as its id, so ids are not stable across data changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row view when one is given, but still looks up its child views on
        // every call because there is no holder.
        if(view==null){
            view= LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.news_row, viewGroup, false);
        }

        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnailnews);
        TextView txtHeadline = (TextView) view.findViewById(R.id.txtHeadline);
        TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);
        final DBNews news=this.data.get(i);
        if(!TextUtils.isEmpty(news.getTitle())) {
            txtHeadline.setText(String.valueOf(news.getTitle()));
        } else {
            txtHeadline.setText("");
        }
        if(!TextUtils.isEmpty(news.getDescription())) {
            // Html.fromHtml renders the description's markup as styled text rather than showing
            // raw tags.
            txtDescription.setText(Html.fromHtml(news.getDescription()));
        } else {
            txtDescription.setText("");
        }

        // image is preferred over urlToImage. Both loads use the app icon as placeholder and error
        // drawable.
        if (news.getImage() != null && !"".equals(news.getImage())) {
            RavnGlide.with(activity)
                    .load(news.getImage())
                    .placeholder(Utils.getApplicationIcon(activity))
                    .error(Utils.getApplicationIcon(activity))
                    .into(thumbnail);
        }else if(!TextUtils.isEmpty(news.getUrlToImage())){
            RavnGlide.with(activity)
                    .load(news.getUrlToImage())
                    .placeholder(Utils.getApplicationIcon(activity))
                    .error(Utils.getApplicationIcon(activity))
                    .into(thumbnail);
        }else{
            // With no image source, clearing cancels any earlier load for this recycled row and
            // removes its old thumbnail.
            RavnGlide.with(activity).clear(thumbnail);
        }

        // The listener is replaced on every bind, so a reused row opens the news item it currently
        // shows.
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                newsListSelected(news);
            }
        });

        return view;
    }

}
