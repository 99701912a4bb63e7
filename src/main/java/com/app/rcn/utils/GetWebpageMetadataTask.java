/*
 * Fetches a page link in the background and builds a preview record from it. The link gets a
 * scheme if it has none. At most one redirect between protocols is followed by hand. Up to
 * MAX_BYTES of the body are decoded with the charset from the Content-Type header, and regular
 * expressions then pick the title and image from the meta tags. onPostExecute passes the record,
 * or null on any failure, to the callback on the UI thread.
 */
package com.app.rcn.utils;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.app.rcn.database.DBPageMetaData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a web page and reads its preview from the head: the title (og:title, else the title
 * element) and the image (og:image, else twitter:image). The callback gets null when the page
 * cannot be read. The result is not saved here.
 */
public class GetWebpageMetadataTask extends AsyncTask<Void, Void, DBPageMetaData> {

    public interface WebpageMetadataCallback {
        void onWebpageMetadata(DBPageMetaData metadata);
    }

    private static final String TAG = GetWebpageMetadataTask.class.getSimpleName();
    /**
     * Used for both the connect and the read timeout, so each may wait this long, and a handled
     * redirect opens a second connection with the same limits.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Only the start of the page is read; the head comes first.
     */
    private static final int MAX_BYTES = 256 * 1024;

    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL lets a title span several lines; the lazy group stops at the first closing tag.
     */
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * For "text/html; charset=ISO-8859-1" the group captures "ISO-8859-1".
     */
    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w\\-]+)", Pattern.CASE_INSENSITIVE);

    private final String link;
    private final WebpageMetadataCallback callback;

    public GetWebpageMetadataTask(String link, WebpageMetadataCallback callback) {
        this.link = link;
        this.callback = callback;
    }

    @Override
    protected DBPageMetaData doInBackground(Void... voids) {
        if (!StringUtils.hasString(link)) {
            return null;
        }
        String url = link.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        HttpURLConnection connection = null;
        try {
            connection = openPage(new URL(url));
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // The Location is resolved against the current URL, so a relative "/path" works. Only
            // one hop is taken: if the second response is a redirect too, it is not 200 and the
            // result is null.
            if (status >= 300 && status < 400 && location != null) {
                // Redirects between http and https are not followed by the connection itself.
                URL target = new URL(connection.getURL(), location);
                connection.disconnect();
                connection = openPage(target);
            }
            // Any status other than 200, including other 2xx codes, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "No page at " + url + ": HTTP " + connection.getResponseCode());
                return null;
            }
            String html = readPage(connection);

            String title = getMetaContent(html, "og:title");
            if (title == null) {
                Matcher titleMatcher = TITLE_TAG.matcher(html);
                if (titleMatcher.find()) {
                    title = titleMatcher.group(1).trim();
                }
            }
            String image = getMetaContent(html, "og:image");
            if (image == null) {
                image = getMetaContent(html, "twitter:image");
            }

            DBPageMetaData metaData = new DBPageMetaData();
            metaData.setLink(link);
            // Html.fromHtml decodes entities, e.g. "Tom &amp; Jerry" becomes "Tom & Jerry", and
            // drops tags.
            metaData.setTitle(title != null ? Html.fromHtml(title).toString() : null);
            metaData.setImage(image != null ? Html.fromHtml(image).toString() : null);
            return metaData;
        } catch (Exception e) {
            Log.e(TAG, "Could not read " + url, e);
            return null;
        } finally {
            // Closes whichever connection is current; a connection replaced by a redirect was
            // already disconnected before it was replaced.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DBPageMetaData metaData) {
        if (callback != null) {
            callback.onWebpageMetadata(metaData);
        }
    }

    private static HttpURLConnection openPage(URL url) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Redirects within the same protocol are followed by the connection itself.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "text/html");
        return connection;
    }

    private static String readPage(HttpURLConnection connection) throws java.io.IOException {
        Charset charset = Charset.forName("UTF-8");
        String contentType = connection.getContentType();
        if (contentType != null) {
            Matcher charsetMatcher = CHARSET.matcher(contentType);
            // A missing or unsupported charset leaves UTF-8 in place.
            if (charsetMatcher.find() && Charset.isSupported(charsetMatcher.group(1))) {
                charset = Charset.forName(charsetMatcher.group(1));
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The size is checked before each read, so up to MAX_BYTES plus one buffer less a byte
            // may be kept. A cut in the middle of a multibyte character is decoded as a
            // replacement character.
            while (out.size() < MAX_BYTES && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

    /**
     * The content of the first meta tag whose property or name is the given one, or null.
     */
    private static String getMetaContent(String html, String property) {
        Matcher metaMatcher = META_TAG.matcher(html);
        while (metaMatcher.find()) {
            String tag = metaMatcher.group();
            // A tag that has a property attribute is matched by that alone; its name attribute is
            // then not consulted.
            String key = getAttribute(tag, "property");
            if (key == null) {
                key = getAttribute(tag, "name");
            }
            if (property.equalsIgnoreCase(key)) {
                String content = getAttribute(tag, "content");
                // A matching tag with empty content is skipped and the search goes on to later
                // tags.
                if (StringUtils.hasString(content)) {
                    return content.trim();
                }
            }
        }
        return null;
    }

    private static String getAttribute(String tag, String attribute) {
        // The leading \s keeps "data-content" from matching "content". Only quoted values match:
        // group 2 holds a double-quoted value and group 3 a single-quoted one, so an unquoted
        // value gives null.
        Matcher matcher = Pattern.compile("\\s" + attribute + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (matcher.find()) {
            return matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
        }
        return null;
    }
}
