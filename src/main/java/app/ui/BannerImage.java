/*
 * Holds one server banner as an unchanging link plus either an image or a text; the constructor
 * used fixes the type and leaves the other content null, which AdItem relies on by checking
 * getImage before getText.
 */
package app.ui;

import javax.microedition.lcdui.Image;

/**
 * A banner received from the server: a link with either an image or a text.
 */
public final class BannerImage {
    public static final int IMAGE = 0;
    public static final int TEXT = 1;

    private final String url;
    private final Image image;
    private final String text;
    /**
     * IMAGE or TEXT, set only by the constructor.
     */
    private final int type;

    public BannerImage(String url, Image image) {
        this.url = url;
        this.image = image;
        this.text = null;
        this.type = IMAGE;
    }

    public BannerImage(String url, String text) {
        this.url = url;
        this.image = null;
        this.text = text;
        this.type = TEXT;
    }

    public final String getURL() {
        return this.url;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Null for a TEXT banner.
     */
    public final Image getImage() {
        return this.image;
    }

    public final String getText() {
        return this.text;
    }
}
