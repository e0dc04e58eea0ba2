/*
 * Holds one news notification: its id, title, announcement, HTML body, link, start and end dates,
 * and a read flag.
 */
package com.renvorix.bolidproductcatalogue;

import java.util.Date;

/**
 * One news notification from the update server, as kept in Notifications.xml.
 */
public class NotificationItem {
    public final long id;
    public final String title;
    public final String announce;
    public final String htmlContent;
    public final String uri;
    public final Date start;
    public final Date end;
    /**
     * This is the only field that isn't final, so an item can be marked read in place.
     */
    public boolean isRead;

    public NotificationItem(long id, String title, String announce, String htmlContent, String uri, Date start, Date end, boolean isRead) {
        this.id = id;
        this.title = title;
        this.announce = announce;
        this.htmlContent = htmlContent;
        this.uri = uri;
        this.start = start;
        this.end = end;
        this.isRead = isRead;
    }
}
