package com.app.rcn.views.models;

import java.util.ArrayList;

/**
 * A news feed's answer, read by Gson: its status ("ok" when it succeeded) and its articles.
 */
public class NewsArticlesModel {

    private String status;
    private ArrayList<Article> articles;

    public String getStatus() {
        return status;
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }
}
