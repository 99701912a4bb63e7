package com.app.rcn.dataModel;

/**
 * One file of the custom gallery. type is "image", "video" or "gif"; timestamp is the file's
 * last-modified time in milliseconds, as text.
 */
public class CustomMediaModel {

    private String name;
    private String path;
    private String type;
    private String timestamp;

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
