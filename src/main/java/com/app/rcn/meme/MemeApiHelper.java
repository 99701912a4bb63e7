/*
 * Fetches lists of memes from a remote JSON API on a background AsyncTask and hands them back
 * through a Callback on the main thread. search and trends each build a fresh task that copies the
 * helper's key and current page offset, so setOffset has to come before the call it should affect.
 * The task builds a request URL, reads the whole response body and walks its "result" array. Each
 * entry becomes a Meme with URL-decoded fields, and within one response only the first entry for
 * each generatorID is kept. Trends reuse all of this and change only the URL, through a subclass.
 * Any failure is swallowed, and the caller gets the entries collected before it.
 */
package com.app.rcn.meme;

import android.os.AsyncTask;
import android.util.Log;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemeApiHelper {
    public static final int NO_SIZE_LIMIT = -1;
    private static final String[] PREVIEW_SIZE = {"fixed_width_downsampled", "fixed_width", "downsized"};
    private static final String[] SIZE_OPTIONS = {"original", "downsized_large", "downsized_medium", "downsized",
            "fixed_height", "fixed_width", "fixed_height_small", "fixed_width_small"};
    private String apiKey;
    private int limit;
    private int previewSize;
    private long maxSize;
    private static ArrayList<Integer> generateIds;
    /**
     * Page index sent as pageIndex; each task copies it when it is created, so a later setOffset
     * does not change a request already started.
     */
    protected int offset;
    MemeApiHelper(String apiKey, int limit, int previewSize, long maxSize, int offset) {
        this.apiKey = apiKey;
        this.limit = limit;
        this.previewSize = previewSize;
        this.maxSize = maxSize;
        this.offset = offset;
    }


    public void setOffset(int offset) {
        this.offset=offset;
    }

    /**
     * A new task is needed on every call because an AsyncTask instance can be executed only once.
     */
    void search(String query, Callback callback) {
        new SearchMeme(apiKey, limit,previewSize, maxSize, query, callback, offset).execute();
    }

    void trends(Callback callback) {
        new MemeTrends(apiKey, previewSize, maxSize, callback, offset).execute();
    }

    /**
     * The fields hold URL-decoded strings; both downloaded flags start false and are changed only
     * through the setters.
     */
    static class Meme {
        String name;
        String previewImage;
        String previewMeme;
        String memeUrl;
        boolean previewDownloaded = false;
        boolean memeDownloaded = false;

        /**
         * Decoding turns "+" and "%20" into spaces; a malformed escape throws
         * IllegalArgumentException, which is not caught here and ends parsing in doInBackground.
         * If UTF-8 were reported unsupported, the fields left unassigned would stay null.
         */
        Meme(String name, String previewImage, String previewMeme, String memeUrl) {
            try {
                this.name = URLDecoder.decode(name, "UTF-8");
                this.previewImage = URLDecoder.decode(previewImage, "UTF-8");
                this.previewMeme = URLDecoder.decode(previewMeme, "UTF-8");
                this.memeUrl = URLDecoder.decode(memeUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        public boolean getPreviewDownloaded() {
            return previewDownloaded;
        }

        public void setPreviewDownloaded(boolean previewDownloaded) {
            this.previewDownloaded = previewDownloaded;
        }

        public boolean getMemeDownloaded() {
            return memeDownloaded;
        }

        public void setMemeDownloaded(boolean memeDownloaded) {
            this.memeDownloaded = memeDownloaded;
        }
    }

    interface Callback {
        void onResponse(List<Meme> memeUrls);
    }

    /**
     * Only the URL differs from a search; it passes -1 as the limit and a null query, and the null
     * is never encoded because this override ignores its argument.
     */
    private static class MemeTrends extends SearchMeme {
        MemeTrends(String apiKey, int previewSize, long maxSize, Callback callback, int offset) {
            super(apiKey, -1, previewSize, maxSize, null, callback,offset);
        }

        @Override
        protected String buildSearchUrl(String query) throws UnsupportedEncodingException {
            // The key comes through getApiKey because the superclass field is private.
            return AppController.getInstance().getString(R.string.meme_api) + "//Instances_Select_ByPopular?" +
                    "pageIndex=" + offset+
                    "&apiKey=" + super.getApiKey();
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the callback
     * may touch views.
     */
    private static class SearchMeme extends AsyncTask<Void, Void, List<Meme>> {
        private String apiKey;
        private int limit;
        private int previewSize;
        private long maxSize;
        private String query;
        private Callback callback;
        protected int offset;
        SearchMeme(String apiKey, int limit, int previewSize,  long maxSize, String query, Callback callback, int offset) {
            this.apiKey = apiKey;
            this.limit = limit;
            this.previewSize = previewSize;
            this.maxSize = maxSize;
            this.query = query;
            this.callback = callback;
            this.offset = offset;
        }

        String getApiKey() {
            return this.apiKey;
        }

        @Override
        protected List<Meme> doInBackground(Void... voids) {
            // The list is returned even when a step below throws, so callbacks never get null.
            List<Meme> memeList = new ArrayList<>();
            try {
                URL url = new URL(buildSearchUrl(query));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 50 seconds; no read timeout is set, so a stalled body
                // read is not limited by this value.
                connection.setConnectTimeout(50000);
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                // The body is read and parsed before the stream is closed; the close and
                // disconnect failures are ignored.
                JSONObject obj = new JSONObject(getResponseText(inputStream));
                JSONArray array = obj.getJSONArray("result");
                try {
                    inputStream.close();
                } catch (Exception e) { }

                try {
                    connection.disconnect();
                } catch (Exception e) { }
                // Reset for each response, so duplicates are removed within one page only: an id
                // seen on page 0 can still appear on page 1.
                generateIds = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject gif = array.getJSONObject(i);
                    String title = gif.getString("displayName");
                    Log.d("Meme Name",title);
                    int generateid = gif.getInt("generatorID");
                    gif.getInt("mgUserID");
                    gif.getString("imageUrl");
                    String previewUrl = gif.getString("instanceImageUrl");
                    // Every occurrence of "instances" in the URL gets "/200x200" appended to it,
                    // pointing the preview at that path.
                    previewUrl = previewUrl.replace("instances","instances/200x200");
                    String memeUrl = gif.getString("instanceUrl");

                    if (null!=generateIds){

                        // An entry is added only if its generatorID is new: ids 5, 7, 5 give two
                        // memes, from the first and second entries.
                        if (generateIds.size()==0){
                            generateIds.add(generateid);
                            Meme meme = new Meme(title, previewUrl, memeUrl, memeUrl);
                            memeList.add(meme);
                        }
                       else if (generateIds.size()>0 && !generateIds.contains(generateid)){
                            generateIds.add(generateid);
                            Meme meme = new Meme(title, previewUrl, previewUrl, memeUrl);
                            memeList.add(meme);
                        }

                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return memeList;
        }


        @Override
        protected void onPostExecute(List<Meme> memes) {
            if (callback != null) {
                callback.onResponse(memes);
            }
        }

        protected String buildSearchUrl(String query) throws UnsupportedEncodingException {
            return AppController.getInstance().getString(R.string.meme_api) + "//Instances_Search?q=" +URLEncoder.encode(query,"UTF-8")+
                    "&pageIndex=" + offset+
                    "&apiKey=" + apiKey;
        }

        /**
         * The "\A" delimiter matches only at the start of input, so next() returns the whole
         * stream as one token; an empty body throws NoSuchElementException, caught in
         * doInBackground.
         */
        private String getResponseText(InputStream inputStream) {
            return new Scanner(inputStream).useDelimiter("\\A").next();
        }
    }
}
