package com.app.rcn.views.models;

/**
 * One article of a news feed, read by Gson. type is the row type the news adapters show it with.
 */
public class Article {

    private String title;
    private String description;
    private String url;
    private String urlToImage;
    private int type;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlToImage() {
        return urlToImage;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
