package com.solrafen.snappii.rssfeeds;

/**
 * One item of an RSS feed.
 */
public class RssItem {
    private final String title;
    /**
     * Kept as the feed's text, not parsed into a date.
     */
    private final String pubDate;
    private final String description;
    private final String mediaContent;

    /**
     * Values are stored as given; none are checked for null.
     */
    public RssItem(String title, String pubDate, String description, String mediaContent) {
        this.title = title;
        this.pubDate = pubDate;
        this.description = description;
        this.mediaContent = mediaContent;
    }

    public String getTitle() {
        return title;
    }

    public String getPubDate() {
        return pubDate;
    }

    /** HTML. */
    public String getDescription() {
        return description;
    }

    /** The URL of the item's picture, or null. */
    public String getMediaContent() {
        return mediaContent;
    }
}
