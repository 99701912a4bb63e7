package com.app.rcn.database;

import com.orm.SugarRecord;

import java.util.List;

/**
 * Sugar ORM record in table DB_PAGE_META_DATA: the preview of a web page (title and image) stored
 * by the page's link.
 */
public class DBPageMetaData extends SugarRecord {

    private String link;
    private String title;
    private String image;

    public DBPageMetaData() {
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Returns the first stored preview of this link, or null.
     */
    public static DBPageMetaData getPageMetadata(String link) {
        List<DBPageMetaData> list = find(DBPageMetaData.class, "LINK = ?", link);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }
}
