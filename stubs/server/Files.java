/*
 * The file endpoint of the stand-in API server (/ciravn/file, see ApiServer), in memory: a POST of
 * {"data": base64} keeps the data and answers {"status": true, "id": ...}, which the app keeps as the
 * file's token (views/StoryImageWithCaptionActivity, handler/SendFileService); a GET of
 * /ciravn/file/<id> serves the kept file's bytes.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Files {

    private static final String PATH = "/ciravn/file";
    private static final Map<String, String> files = new ConcurrentHashMap<>();

    private Files() {
    }

    static boolean handles(String path) {
        return path.equals(PATH) || path.startsWith(PATH + "/");
    }

    static Object route(String path, Map<String, String> p) {
        if (path.equals(PATH)) {
            String data = p.get("data");
            JsonObject o = new JsonObject();
            o.addProperty("status", data != null && !data.isEmpty());
            if (data != null && !data.isEmpty()) {
                String id = UUID.randomUUID().toString();
                files.put(id, data);
                o.addProperty("id", id);
            }
            return o;
        }
        String data = files.get(path.substring(PATH.length() + 1));
        // The app sends Android's Base64 with line breaks.
        return data == null ? null : new ApiServer.Raw("application/octet-stream", Base64.getMimeDecoder().decode(data));
    }

    static void clear() {
        files.clear();
    }
}
