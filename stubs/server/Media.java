/*
 * Working stand-ins for the media services the chat calls, served by ApiServer: Giphy's search and trending
 * lists (R.string.giphy_api, GiphyView), memegenerator's popular and search lists (R.string.meme_api,
 * MemeApiHelper), Google's static maps (R.string.static_map_api, LocationViewHolder / NewChatAdapter) and
 * web pages for link previews (/pages/..., GetWebpageMetadataTask). Lists are made from what the request
 * asks (search words, page, limit), each item with its own id; the images they point to are drawn here,
 * one solid colour per id (a map: per centre), in the size asked for.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.imageio.ImageIO;

final class Media {

    static final String BASE = "http://127.0.0.1:8089";
    private static final int PAGE = 10;

    private Media() {
    }

    /** The answer for a media path, or null when the path is not one of these services'. */
    static Object route(String path, Map<String, String> p) {
        if (path.equals("/giphy/v1/gifs/search") || path.equals("/giphy/v1/gifs/trending")) {
            String query = p.getOrDefault("q", "trending");
            return gifs(query, Math.min(PAGE, parse(p.get("limit"), PAGE)));
        }
        if (path.startsWith("/giphy/media/")) {
            return image(name(path), 200, 200, "gif");
        }
        if (path.equals("/memegenerator/Instances_Select_ByPopular")) {
            return memes("popular", parse(p.get("pageIndex"), 0));
        }
        if (path.equals("/memegenerator/Instances_Search")) {
            return memes(p.getOrDefault("q", ""), parse(p.get("pageIndex"), 0));
        }
        if (path.startsWith("/memegenerator/instances/")) {
            int size = path.contains("/200x200/") ? 200 : 400;
            return image(name(path), size, size, "jpg");
        }
        if (path.equals("/googlemaps/maps/api/staticmap")) {
            String[] size = p.getOrDefault("size", "400x200").split("x");
            return image(p.getOrDefault("center", ""), parse(size[0], 400), parse(size[1], 200), "png");
        }
        if (path.startsWith("/pages/")) {
            return page(path.substring("/pages/".length()));
        }
        return null;
    }

    /** One GIF per result, as Giphy lists them: an id and its renditions, the original with its size. */
    private static JsonObject gifs(String query, int limit) {
        JsonArray data = new JsonArray();
        for (int i = 0; i < limit; i++) {
            String id = slug(query) + "-" + i;
            String url = BASE + "/giphy/media/" + id + ".gif";
            JsonObject original = new JsonObject();
            original.addProperty("url", url);
            original.addProperty("size", image(id, 200, 200, "gif").bytes.length);
            JsonObject preview = new JsonObject();
            preview.addProperty("url", url);
            JsonObject images = new JsonObject();
            images.add("original", original);
            images.add("fixed_width_downsampled", preview);
            JsonObject gif = new JsonObject();
            gif.addProperty("id", id);
            gif.addProperty("title", query + " " + (i + 1));
            gif.add("images", images);
            data.add(gif);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    /** A page of meme instances, each of its own generator, named after the search words. */
    private static JsonObject memes(String query, int page) {
        JsonArray result = new JsonArray();
        for (int i = 0; i < PAGE; i++) {
            int n = page * PAGE + i;
            String id = slug(query) + "-" + n;
            JsonObject meme = new JsonObject();
            meme.addProperty("displayName", query + " " + (n + 1));
            meme.addProperty("generatorID", Math.abs(id.hashCode()));
            meme.addProperty("mgUserID", 1);
            meme.addProperty("imageUrl", BASE + "/memegenerator/images/" + id + ".jpg");
            meme.addProperty("instanceImageUrl", BASE + "/memegenerator/instances/" + id + ".jpg");
            meme.addProperty("instanceUrl", BASE + "/memegenerator/instances/" + id + ".jpg");
            result.add(meme);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("result", result);
        return o;
    }

    /** A web page whose title and preview image come from its name ("good-news" is "Good news"). */
    private static ApiServer.Raw page(String name) {
        String title = name.replace('-', ' ').trim();
        title = title.isEmpty() ? "Page" : Character.toUpperCase(title.charAt(0)) + title.substring(1);
        String html = "<html><head><title>" + title + "</title>"
                + "<meta property=\"og:title\" content=\"" + title + "\">"
                + "<meta property=\"og:image\" content=\"" + BASE + "/giphy/media/" + slug(name) + ".gif\">"
                + "</head><body><h1>" + title + "</h1></body></html>";
        return new ApiServer.Raw("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** An image of the given size in one colour that the key picks. */
    private static ApiServer.Raw image(String key, int width, int height, String format) {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format.equals("jpg") ? "jpeg" : format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ApiServer.Raw("image/" + (format.equals("jpg") ? "jpeg" : format), out.toByteArray());
    }

    /** The file name in the path, without its extension. */
    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.\\w+$", "");
    }

    private static String slug(String text) {
        String slug = text.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return slug.isEmpty() ? "none" : slug;
    }

    private static int parse(String number, int otherwise) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
