package com.app.rcn.database;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * One news item of a feed, read by Gson from the feed's JSON (keys title, description, image,
 * urlToImage, link). The description is HTML. Serializable so it can be passed in an Intent.
 */
public class DBNews extends SugarRecord implements Serializable {

    private String title;
    private String description;
    private String image;
    private String urlToImage;
    private String link;

    public DBNews() {
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getUrlToImage() {
        return urlToImage;
    }

    public String getLink() {
        return link;
    }
}
