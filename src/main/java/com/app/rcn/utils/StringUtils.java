package com.app.rcn.utils;

import android.net.Uri;
import android.webkit.URLUtil;

/**
 * Small checks and conversions on texts, links and JIDs.
 */
public class StringUtils {

    /**
     * True when the text holds something other than white space.
     */
    public static boolean hasString(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * True for a link with an http or https scheme, e.g. "https://example.com/a"; "example.com"
     * is not one.
     */
    public static boolean isValidLink(String text) {
        if (!hasString(text)) {
            return false;
        }
        String link = text.trim();
        return URLUtil.isHttpUrl(link) || URLUtil.isHttpsUrl(link);
    }

    /**
     * The user part of a JID: "alice@203.0.113.10" gives "alice". Text without "@" is returned
     * as it is.
     */
    public static String removeDomain(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    /**
     * The host of a link, e.g. "www.example.com" for "https://www.example.com/news/1". A link
     * without scheme is read as http. Returns the link itself when it has no host.
     */
    public static String getBaseUrl(String link) {
        if (!hasString(link)) {
            return link;
        }
        String url = link.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        String host = Uri.parse(url).getHost();
        return host != null ? host : link;
    }
}
