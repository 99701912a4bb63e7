/*
 * Runs a Giphy picker inside a FrameLayout: load() builds a trending or search URL, GiphyRequest
 * fetches and parses it off the UI thread, and showGifs puts the result into a GifAdapter grid.
 * Tapping a cell starts DownloadGif, whose file path goes to the callback set by
 * setSelectedCallback. The views, apiKey and maxSize are fields shared by these steps; apiKey and
 * maxSize stay unset until initializeView.
 */
package com.app.rcn.giphy;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Giphy picker: a search box over a 3-column grid of GIFs. It shows trending GIFs until a search
 * is submitted (and again once the box is cleared). A tapped GIF is downloaded into the cache
 * directory and its file path handed to the GifSelectedCallback. The API's base address is the
 * giphy_api string resource.
 */
public class GiphyView extends FrameLayout {

    private static final String TAG = "GiphyView";
    /**
     * Renditions from the largest to the smallest; the first one within maxSize is downloaded.
     */
    private static final String[] SIZE_OPTIONS = {"original", "downsized_large", "downsized_medium", "downsized",
            "fixed_height", "fixed_width", "fixed_height_small", "fixed_width_small"};
    /**
     * Rendition shown in the grid cells; the download uses pickRendition instead.
     */
    private static final String PREVIEW_SIZE = "fixed_width_downsampled";
    /**
     * Sent as the limit parameter, so each request lists up to 50 GIFs.
     */
    private static final int LIMIT = 50;

    private RecyclerView recycler;
    private SearchView searchView;
    private TextView txtNoResult;
    private View progressSpinner;
    /**
     * Stays null until setSelectedCallback; a finished download then only hides the spinner.
     */
    private GifSelectedCallback callback = null;
    private String apiKey;
    /**
     * Bytes; compared with each rendition's size field in pickRendition.
     */
    private long maxSize;

    public GiphyView(@NonNull Context context) {
        super(context);
        init();
    }

    public GiphyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GiphyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated without attaching so that addView attaches it exactly once.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.meme_search_activity, this, false));

        recycler = (RecyclerView) findViewById(R.id.recycler_view);
        progressSpinner = findViewById(R.id.list_progress);
        txtNoResult = (TextView) findViewById(R.id.txt_noresult);
        searchView = (SearchView) findViewById(R.id.search_view);
        recycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Shown only when a request returns no GIFs.
        txtNoResult.setVisibility(GONE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                dismissKeyboard();
                load(query);
                // true marks the submit as handled, so SearchView does not run its default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The apiKey check keeps a clear that happens before initializeView from building
                // a URL with no key.
                if (newText.length() == 0 && apiKey != null) {
                    load(null);
                }
                // false leaves the default handling of the text change to SearchView.
                return false;
            }
        });
    }

    /**
     * Must be called before anything is searched: it sets the API key and the largest download in
     * bytes, and loads the trending GIFs.
     */
    public void initializeView(String key, long maxSize) {
        this.apiKey = key;
        this.maxSize = maxSize;
        load(null);
    }

    public void setSelectedCallback(GifSelectedCallback mCallback) {
        this.callback = mCallback;
    }

    /**
     * A null query loads the trending GIFs.
     */
    private void load(String query) {
        // Hidden again in showGifs once the request finishes.
        progressSpinner.setVisibility(VISIBLE);
        try {
            // Running tasks are not cancelled; each one calls showGifs when it finishes, so the
            // grid shows whichever result arrives last.
            new GiphyRequest(buildUrl(query)).execute();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "cannot encode " + query, e);
        }
    }

    private String buildUrl(String query) throws UnsupportedEncodingException {
        // The path is appended directly after this value, so the resource has to end with a slash.
        String base = getResources().getString(R.string.giphy_api);
        if (query == null) {
            // With key k this gives base + "v1/gifs/trending?api_key=k&limit=50".
            return base + "v1/gifs/trending?api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&limit=" + LIMIT;
        }
        // URLEncoder encodes the query as form data, so "funny cats" is sent as q=funny+cats.
        return base + "v1/gifs/search?api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                + "&q=" + URLEncoder.encode(query, "UTF-8")
                + "&limit=" + LIMIT;
    }

    /**
     * Runs on the UI thread, from onPostExecute.
     */
    private void showGifs(List<Gif> gifs) {
        progressSpinner.setVisibility(GONE);
        if (gifs.isEmpty()) {
            recycler.setVisibility(GONE);
            txtNoResult.setVisibility(VISIBLE);
        } else {
            txtNoResult.setVisibility(GONE);
            recycler.setVisibility(VISIBLE);
            // A new adapter for each result replaces the old grid contents entirely.
            recycler.setAdapter(new GifAdapter(gifs));
        }
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    /**
     * id names the cached file, previewUrl fills the grid cell, gifUrl is what gets downloaded.
     */
    static class Gif {
        String id;
        String previewUrl;
        String gifUrl;

        Gif(String id, String previewUrl, String gifUrl) {
            this.id = id;
            this.previewUrl = previewUrl;
            this.gifUrl = gifUrl;
        }
    }

    /**
     * The largest rendition whose size is known and within maxSize; the smallest one listed when
     * none fits.
     */
    private String pickRendition(JSONObject images) {
        // Example with maxSize 2000000: original of 5000000 bytes is too big and becomes the
        // fallback; downsized_large of 1500000 bytes is returned. If no rendition fits, the
        // fallback ends as the last listed one that has a URL, and null when none has one.
        String fallback = null;
        for (String option : SIZE_OPTIONS) {
            JSONObject rendition = images.optJSONObject(option);
            if (rendition == null || rendition.optString("url", "").isEmpty()) {
                continue;
            }
            // A missing or unreadable size becomes -1, which never passes the check, so such a
            // rendition can only be the fallback.
            long size = rendition.optLong("size", -1);
            if (size > 0 && size <= maxSize) {
                return rendition.optString("url");
            }
            fallback = rendition.optString("url");
        }
        return fallback;
    }

    /**
     * Fetches one list of GIFs. Any failure gives an empty list, which shows the no-result text.
     */
    private class GiphyRequest extends AsyncTask<Void, Void, List<Gif>> {
        private final String url;

        GiphyRequest(String url) {
            this.url = url;
        }

        @Override
        protected List<Gif> doInBackground(Void... voids) {
            // An error partway through the items keeps the GIFs already added, so the grid can
            // show a partial list.
            List<Gif> gifs = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // 50 seconds, and it limits connecting only.
                connection.setConnectTimeout(50000);
                InputStream inputStream = connection.getInputStream();
                // The \A delimiter makes the whole body one token; an empty body throws and ends
                // in the catch.
                String body = new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();
                inputStream.close();
                connection.disconnect();

                // A body without a data array throws here, giving the empty list.
                JSONArray data = new JSONObject(body).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject gif = data.getJSONObject(i);
                    JSONObject images = gif.getJSONObject("images");
                    String gifUrl = pickRendition(images);
                    JSONObject preview = images.optJSONObject(PREVIEW_SIZE);
                    // Without the preview rendition the cell shows the download rendition itself.
                    String previewUrl = preview != null ? preview.optString("url", gifUrl) : gifUrl;
                    // Items with no usable rendition are left out of the grid.
                    if (gifUrl != null) {
                        // The index stands in for a missing id, which keeps the cache file name
                        // unique within this result.
                        gifs.add(new Gif(gif.optString("id", String.valueOf(i)), previewUrl, gifUrl));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Giphy request failed: " + url, e);
            }
            return gifs;
        }

        @Override
        protected void onPostExecute(List<Gif> gifs) {
            showGifs(gifs);
        }
    }

    /**
     * Saves the chosen GIF as cacheDir/giphy_<id>.gif, reusing a file already there, and hands
     * its path to the callback.
     */
    private class DownloadGif extends AsyncTask<Void, Void, String> {
        private final Gif gif;

        DownloadGif(Gif gif) {
            this.gif = gif;
        }

        @Override
        protected void onPreExecute() {
            progressSpinner.setVisibility(VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The same id always maps to the same file, so picking a GIF again reuses the earlier
            // download.
            File gifFile = new File(getContext().getCacheDir(), "giphy_" + gif.id + ".gif");
            try {
                // A zero-length file counts as missing and is fetched again.
                if (!gifFile.exists() || gifFile.length() == 0) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(gif.gifUrl).openConnection();
                    connection.setConnectTimeout(50000);
                    InputStream inputStream = connection.getInputStream();
                    org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, gifFile);
                    connection.disconnect();
                }
                return gifFile.getAbsolutePath();
            } catch (Exception e) {
                Log.e(TAG, "GIF download failed: " + gif.gifUrl, e);
                // Removes a partly written file; otherwise its nonzero length would get it reused
                // as if complete on the next tap.
                gifFile.delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            progressSpinner.setVisibility(GONE);
            // null means the download failed.
            if (path == null) {
                Toast.makeText(getContext(), R.string.error_downloading_gif, Toast.LENGTH_SHORT).show();
            } else if (callback != null) {
                callback.onGifSelected(path);
            }
        }
    }

    private class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {
        private final List<Gif> gifs;

        GifAdapter(List<Gif> gifs) {
            this.gifs = gifs;
        }

        @Override
        public GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_item_gif_square, parent, false);
            return new GifViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GifViewHolder holder, int position) {
            holder.bind(gifs.get(position));
        }

        @Override
        public int getItemCount() {
            return gifs.size();
        }

        class GifViewHolder extends RecyclerView.ViewHolder {
            private ImageView gifIv;

            GifViewHolder(View itemView) {
                super(itemView);
                gifIv = (ImageView) itemView.findViewById(R.id.gif);
                // This picker does not use the item's gifpreview view.
                itemView.findViewById(R.id.gifpreview).setVisibility(GONE);
            }

            private void bind(final Gif gif) {
                // DATA keeps the fetched GIF bytes in the disk cache, and centerCrop fills the
                // square cell.
                RavnGlide.with(gifIv.getContext())
                        .asGif()
                        .load(Uri.parse(gif.previewUrl))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .centerCrop()
                        .placeholder(R.drawable.korrax_place_holder)
                        .into(gifIv);
                // Set on every bind so a recycled holder opens the GIF it now shows.
                gifIv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap starts its own download; taps made while one is running are not
                        // blocked.
                        new DownloadGif(gif).execute();
                    }
                });
            }
        }
    }
}
