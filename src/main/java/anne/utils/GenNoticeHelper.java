/*
 * Keeps a Swing menu of pending notices and reacts when one is clicked. Each add call builds a
 * JSON payload, stores a notice under a random UUID, adds a timed menu item, raises the unread
 * count and refreshes the menu's label and icon. A click dispatches on the notice type to a web
 * page or a dialog, then takes the item out of the menu and the map and lowers the count. The
 * first helper constructed becomes the shared instance, and its menu and GUI references serve all
 * later calls.
 */
package anne.utils;

import anne.ANNEGUI;
import anne.external_data.OSNotify;
import anne.gui.ImgTools;
import anne.peer.ANNEColors;

import com.google.gson.JsonObject;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

/**
 * GenNoticeHelper manages general notices (e.g. missed ANNECalls, meeting endings)
 * and provides methods to add new notices to the "General Notices" menu.
 */
public class GenNoticeHelper {

    // Enum for notice types
    public enum GenNoticeType {
        MISSED_PRIVATE_ANNECALL,
        MEETING_ENDED,
        NEW_VIDEO_MSG
    }

    /**
     * Keyed by notice id; LinkedHashMap keeps notices in the order they were added, the same order
     * their items were appended to the menu.
     */
    private Map<String, GenNoticeItem> pendingNotices = new LinkedHashMap<>();
    private JMenu genNoticesMenu;  // references the "General Notices" submenu
    /**
     * Goes up by one for each added notice and down by one on each removal path;
     * updateGenNoticesTitle shows it on the menu.
     */
    private int unreadCount = 0;   // for the menu's title count
    private ANNEGUI annegui = null;

    // Singleton instance, set by the first constructed helper
    private static GenNoticeHelper instance = null;
    /**
     * Returns null until a helper has been constructed.
     */
    public static GenNoticeHelper getInstance() { return instance; }




    /**
     * Stores the references to the main application and the menu; only the first instance is kept.
     */
    public GenNoticeHelper(ANNEGUI annegui, JMenu genNoticesMenu) {
        // A later construction returns here, so that object keeps null menu and GUI references;
        // the shared helper from getInstance is the one that works.
        if (instance != null){return;}
        this.annegui = annegui;
        this.genNoticesMenu = genNoticesMenu;
        this.instance = this;
    }


    /**
     * All three types load the same 18 by 18 icon; a null type falls through to null, which
     * setNewGenNotices skips.
     */
    public ImageIcon getIcoByType(GenNoticeType type){
        if (type == GenNoticeType.MISSED_PRIVATE_ANNECALL) {
            return ImgTools.loadScaledImageIcon("annecalls.png", 18, 18);
        } else if (type == GenNoticeType.MEETING_ENDED) {
            return ImgTools.loadScaledImageIcon("annecalls.png", 18, 18);
        } else if (type == GenNoticeType.NEW_VIDEO_MSG) {
        return ImgTools.loadScaledImageIcon("annecalls.png", 18, 18);
        }
        return null;
    }



    /**
     The main method to add a new notice.
     @param title The text displayed in the menu item
     @param type The GenNoticeType
     @param signalData A JsonObject with all relevant info to handle the click
     */
    public void setNewGenNotices(String title,
                                    GenNoticeType type,
                                    JsonObject signalData)
    {
        // A unique ID
        String noticeId = UUID.randomUUID().toString();

        // Create new notice
        GenNoticeItem notice = new GenNoticeItem(noticeId, title, type, signalData);
        // Keep it in map
        pendingNotices.put(noticeId, notice);

        // Build a JMenuItem
        JMenuItem item = new JMenuItem();
        item.setFont(new Font("Arial", Font.PLAIN, 12));
        ImageIcon icon = getIcoByType(type);
        if (icon != null) {
            item.setIcon(icon);
        }
        // The time shown is the moment of adding, as HH:mm; a notice titled "Meeting 9 ended"
        // added at 14:30 reads "Meeting 9 ended [14:30]".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm"); // Example: "14:30"
        String timeStr = sdf.format(new Date());
        item.setText(String.format("%s [%s]", title, timeStr));
        // The listener captures this notice object, so a click always handles the notice its own
        // item belongs to.
        item.addActionListener(e -> handleNoticeClick(notice));

        // Add item to the "General Notices" menu
        genNoticesMenu.add(item);
        notice.setMenuItem(item);

        // Increment unread
        unreadCount++;
        updateGenNoticesTitle();

        OSNotify.notify(title,"test notify");


        System.out.println("\ud83d\udd14 General Notice: " + title + " (Type: " + type.name() + ")");




    }

    /**
     *
     * Based on the type, we do a specific action.
     *
     */
    private void handleNoticeClick(GenNoticeItem notice) {
        GenNoticeType type = notice.getType();
        JsonObject data = notice.getSignalData();

        // MEETING_ENDED returns early because showMeetingEndedDialog does the removal and the
        // count decrement itself. Falling through would take the count down a second time.
        switch (type) {
            case MISSED_PRIVATE_ANNECALL:
                launchAnneCalls(data); // e.g. opens ANNE calls UI
                break;
            case MEETING_ENDED:
                // the dialog already removes the notice
                showMeetingEndedDialog(notice, data);
                return;
            case NEW_VIDEO_MSG:
                launchVideoMessage(data);
                break;
            default:
                // no-op
                break;
        }
        // Remove the notice from the menu after user clicks it
        if (notice.getMenuItem() != null) {
            genNoticesMenu.remove(notice.getMenuItem());
        }
        pendingNotices.remove(notice.getId());
        unreadCount--;
        updateGenNoticesTitle();
    }

    private void updateGenNoticesTitle() {
        // With three unread the label reads "(3)" next to a yellow notifications icon. At zero or
        // below the label is cleared and the icon turns whitesmoke.
        if (unreadCount > 0){
            genNoticesMenu.setText("("+unreadCount+")");


            genNoticesMenu.setToolTipText(unreadCount + " unread notices");
            genNoticesMenu.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.NOTIFICATIONS, 24.0f, ANNEColors.COLOR_YELLOW));


        }else{
            genNoticesMenu.setText("");
            genNoticesMenu.setToolTipText("No new notices");
            genNoticesMenu.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.NOTIFICATIONS, 24.0f, ANNEColors.COLOR_WHITESMOKE));
        }
    }

    /**
     * Opens annecalls.html?callerNid=xxx&targetNid=yyy
     */
    private void launchAnneCalls(JsonObject data) {
        try {
            // These keys are the ones addMissedCallNotice writes. A missing key makes get return
            // null, and the exception that follows is caught and printed, so nothing opens. Caller
            // "5" and target "7" build "/annecalls.html?callerNid=5&targetNid=7".
            String callerNid = data.get("call_from_nid").getAsString();
            String targetNid = data.get("call_for_nid").getAsString();

            String url = "/annecalls.html?callerNid=" + callerNid + "&targetNid=" + targetNid;
            if (annegui != null) {
                annegui.openWebUi(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show a dialog about the meeting ending.
     */
    private void showMeetingEndedDialog(GenNoticeItem notice, JsonObject data) {
        // This read sits outside any try block, so meeting_id must be present, as
        // addMeetingEndedNotice ensures.
        String meetingId = data.get("meeting_id").getAsString();

        // The modal dialog blocks until it is answered, and its Yes or No result is not used.
        JOptionPane.showConfirmDialog(
            null,
            "ANNE Calls Meeting " + meetingId + " has ended.\nView meeting summary?",
            "Meeting Ended",
            JOptionPane.YES_NO_OPTION
        );
        // The notice is removed regardless of the answer
        if (notice.getMenuItem() != null) {
            genNoticesMenu.remove(notice.getMenuItem());
        }
        pendingNotices.remove(notice.getId());
        unreadCount--;
        updateGenNoticesTitle();
    }


    /**
     * Performs the same cleanup as a click, for callers outside the click handler. The count drops
     * on every call, so each notice should be passed only once to keep the label accurate.
     */
    public void removeNotice(GenNoticeItem notice){
        if (notice != null && notice.getMenuItem() != null) {
            genNoticesMenu.remove(notice.getMenuItem());
        }
        if (notice != null){
            pendingNotices.remove(notice.getId());
        }
        unreadCount--;
        updateGenNoticesTitle();
    }


    /**
     * Opens /ac/annecalls_msgs.html?message_nid=xxx
     */
    private void launchVideoMessage(JsonObject data) {
        try {
            String message_nid = data.get("message_nid").getAsString();


            String videoUrl = "/ac/annecalls_msgs.html?message_nid=" + message_nid;
            if (annegui != null) {
                annegui.openWebUi(videoUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void addMissedCallNotice(String callerNid, String call_for_nid) {
        JsonObject data = new JsonObject();

        data.addProperty("call_from_nid", callerNid);
        data.addProperty("call_for_nid", call_for_nid);
        // The timestamp goes into the payload, but none of the click handlers here read it.
        data.addProperty("timestamp", System.currentTimeMillis());

        // The title puts callerNid before call_for_nid, so caller 5 and target 7 give "Missed call
        // from 5 for 7".
        setNewGenNotices(
                "Missed call from " + callerNid + " for " + call_for_nid,
                GenNoticeType.MISSED_PRIVATE_ANNECALL,
                data
        );
    }

    public void addMeetingEndedNotice(String meetingId) {
        JsonObject data = new JsonObject();
        data.addProperty("meeting_id", meetingId);
        data.addProperty("timestamp", System.currentTimeMillis());

        setNewGenNotices(
                "Meeting " + meetingId + " ended",
                GenNoticeType.MEETING_ENDED,
                data
        );
    }


    public void addVideoMessageNotice(String fromNid, String fromport, String message_nid) {
        JsonObject data = new JsonObject();

        data.addProperty("fromnidport", fromNid);
        data.addProperty("fromnidport", fromport);
        // message_nid is the only key in this payload that launchVideoMessage reads to build its
        // page path.
        data.addProperty("message_nid", message_nid);
        data.addProperty("timestamp", System.currentTimeMillis());

        setNewGenNotices(
            "New video message from " + fromNid,
            GenNoticeType.NEW_VIDEO_MSG,
            data
        );
    }


}
