/*
 * Holds one notice's id, title, type and JSON payload, stamped with its creation time. Only the
 * link to its menu item can change, and GenNoticeHelper sets it after building the item.
 */
package anne.utils;

import com.google.gson.JsonObject;

import javax.swing.JMenuItem;

public class GenNoticeItem {
    private final String id;
    private final String title;
    private final GenNoticeHelper.GenNoticeType type;
    private final com.google.gson.JsonObject signalData; // raw JSON data
    private final long timestamp;
    /**
     * Package-private and null until setMenuItem runs; the helper checks for null before removing
     * the item from the menu.
     */
    JMenuItem menuItem;

    public GenNoticeItem(String id,
                         String title,
                         GenNoticeHelper.GenNoticeType type,
                         com.google.gson.JsonObject signalData) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.signalData = signalData;
        // Taken at construction, separately from any timestamp stored inside signalData.
        this.timestamp = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public GenNoticeHelper.GenNoticeType getType() {
        return type;
    }

    public com.google.gson.JsonObject getSignalData() {
        return signalData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JMenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(JMenuItem jMenuItem) {
        this.menuItem = jMenuItem;
    }
}
