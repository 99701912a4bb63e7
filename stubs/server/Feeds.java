/*
 * Working stand-in for the news feeds that the decoy screens (views/fakescreen) read, part of the
 * stand-in API server (ApiServer.route hands these paths here). It holds the articles published to
 * it, in memory, each under a category, and answers in the shapes the screens parse:
 * - the third-party news API (settings R.string.news_api, sports_api, entertainment_api,
 *   gamer_api, crypto_api): /v2/top-headlines?category=C and /v2/everything?q=WORDS, each with an
 *   apiKey, as {"status":"ok","totalResults":n,"articles":[{title,description,url,urlToImage}]},
 *   or status "error" without a key;
 * - the app's own feeds (ServiceConstants.FINANCE, SPANISH_ONE, SPANISH_TWO, ...):
 *   /ciravn/news/SECTION/CATEGORY as {"d":[{title,description,image,urlToImage,link}]};
 * - the picture of the day: /ciravn/picture as {"title","url"}, the url serving the image.
 * Each article's url (link) serves its page: /news/article/ID as HTML.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Feeds {

    static final class Article {
        final int id;
        final String category;
        final String title;
        final String description;

        Article(int id, String category, String title, String description) {
            this.id = id;
            this.category = category;
            this.title = title;
            this.description = description;
        }
    }

    static final class Picture {
        final String title;
        final byte[] png;

        Picture(String title, byte[] png) {
            this.title = title;
            this.png = png;
        }
    }

    /** Every article published so far, oldest first; an article's id is its index. */
    private static final List<Article> articles = new ArrayList<>();
    /** The pictures published so far, oldest first; the last one is the picture of the day. */
    private static final List<Picture> pictures = new ArrayList<>();

    private Feeds() {
    }

    static synchronized void clear() {
        articles.clear();
        pictures.clear();
    }

    /**
     * Publishes an article under the category (e.g. "general", "sports", "finance", "mundo"), as a
     * newsroom does; feeds show the newest first. The description may hold HTML.
     */
    public static synchronized void publish(String category, String title, String description) {
        articles.add(new Article(articles.size(), category, title, description));
    }

    /** Publishes a PNG image as the picture of the day. */
    public static synchronized void publishPicture(String title, byte[] png) {
        pictures.add(new Picture(title, png));
    }

    static boolean handles(String path) {
        return path.startsWith("/v2/") || path.startsWith("/ciravn/news/") || path.startsWith("/ciravn/picture")
                || path.startsWith("/news/article/");
    }

    static synchronized Object route(String path, Map<String, String> p) {
        if (path.startsWith("/ciravn/news/")) {
            String[] parts = path.split("/");
            return ownFeed(parts[parts.length - 1]);
        }
        if (path.startsWith("/news/article/")) {
            Article article = find(path.substring("/news/article/".length()));
            return article == null ? null : page(article);
        }
        if (path.equals("/ciravn/picture")) {
            return pictureOfTheDay();
        }
        if (path.startsWith("/ciravn/picture/")) {
            int index = index(path.substring("/ciravn/picture/".length()));
            return index < 0 || index >= pictures.size() ? null : new ApiServer.Raw("image/png", pictures.get(index).png);
        }
        if (p.get("apiKey") == null || p.get("apiKey").isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "error");
            o.addProperty("code", "apiKeyMissing");
            o.addProperty("message", "Your API key is missing.");
            return o;
        }
        switch (path) {
            case "/v2/top-headlines":
                return newsApi(p.get("category"), null);
            case "/v2/everything":
                return newsApi(null, p.get("q"));
            default:
                return null;
        }
    }

    /** The articles of the category, or those whose title or description holds every word of q. */
    private static JsonObject newsApi(String category, String q) {
        JsonArray list = new JsonArray();
        for (int i = articles.size() - 1; i >= 0; i--) {
            Article a = articles.get(i);
            if (category != null ? a.category.equals(category) : q != null && matches(a, q)) {
                JsonObject o = new JsonObject();
                o.addProperty("title", a.title);
                o.addProperty("description", a.description);
                o.addProperty("url", link(a));
                o.add("urlToImage", null);
                list.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("totalResults", list.size());
        o.add("articles", list);
        return o;
    }

    private static boolean matches(Article a, String q) {
        String text = (a.title + " " + a.description).toLowerCase(Locale.ROOT);
        for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    private static JsonObject ownFeed(String category) {
        JsonArray list = new JsonArray();
        for (int i = articles.size() - 1; i >= 0; i--) {
            Article a = articles.get(i);
            if (!a.category.equals(category)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("title", a.title);
            o.addProperty("description", a.description);
            o.addProperty("image", "");
            o.addProperty("urlToImage", "");
            o.addProperty("link", link(a));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("d", list);
        return o;
    }

    private static JsonObject pictureOfTheDay() {
        if (pictures.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("status", 0);
            o.addProperty("msg", "No picture yet.");
            return o;
        }
        JsonObject o = new JsonObject();
        o.addProperty("title", pictures.get(pictures.size() - 1).title);
        o.addProperty("url", ApiServer.base() + "/ciravn/picture/" + (pictures.size() - 1));
        return o;
    }

    private static ApiServer.Raw page(Article a) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(a.title)
                + "</title></head><body><h1>" + escape(a.title) + "</h1><div>" + a.description
                + "</div></body></html>";
        return new ApiServer.Raw("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String link(Article a) {
        return ApiServer.base() + "/news/article/" + a.id;
    }

    private static Article find(String id) {
        int index = index(id);
        return index < 0 || index >= articles.size() ? null : articles.get(index);
    }

    private static int index(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
