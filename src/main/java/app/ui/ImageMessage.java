package app.ui;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A chat line that is a picture: one that was sent or taken here, or a link to one that is
 * fetched when the user selects the line.
 */
public final class ImageMessage extends Message {
    /**
     * The line whose picture is being fetched; one download runs at a time.
     */
    public static ImageMessage downloading;

    private final String url;
    private Image image;
    private int textHeight;

    static {
        Static.regClass(23);
        initStatics();
    }

    public ImageMessage(ComposeListener listener, Network network, int status, Object sender, long timestamp, Image image) {
        super("", listener, network, status, sender, timestamp);
        this.url = null;
        this.image = image;
    }

    public ImageMessage(ComposeListener listener, Network network, int status, Object sender, long timestamp, String url) {
        super(url, listener, network, status, sender, timestamp);
        this.url = url;
    }

    /**
     * True for a text with a web link to a picture, e.g. "see http://x.example/a.jpg".
     */
    public static boolean isUrl(String text) {
        int start = text.indexOf("http://");
        if (start == -1) {
            return false;
        }
        String link = text.substring(start).toLowerCase();
        return link.endsWith(".jpg") || link.endsWith(".jpeg") || link.endsWith(".png") || link.endsWith(".gif");
    }

    public final boolean isDownloaded() {
        return this.image != null;
    }

    /**
     * Fetches the picture in the background and shows it scaled in place of the link. Nothing
     * happens while another picture is being fetched or when this one is shown already.
     */
    public final void download() {
        synchronized (ImageMessage.class) {
            if (downloading != null || this.image != null) {
                return;
            }
            downloading = this;
        }
        new Thread() {
            public void run() {
                try {
                    byte[] data = TextUtil.download(ImageMessage.this.url, true);
                    ImageMessage.this.image = Preferences.scaleImage(Image.createImage(data, 0, data.length));
                    ImageMessage.this.invalidate();
                } catch (IOException e) {
                    // the link stays, so the user can try again
                } catch (IllegalArgumentException e) {
                    // not a picture
                } finally {
                    synchronized (ImageMessage.class) {
                        downloading = null;
                    }
                }
            }
        }.start();
    }

    /**
     * A shown picture replaces the link text; only the header, when the line carries it, stays.
     */
    protected final String getDisplayText() {
        if (this.image == null) {
            return super.getDisplayText();
        }
        return this.hasHeader() ? this.getHeader() : "";
    }

    public final void layout() {
        this.textHeight = this.getDisplayText().length() == 0 ? 0 : this.layoutText(this.width);
        this.height = this.textHeight + (this.image == null ? 0 : this.image.getHeight() + 2);
    }

    public final void paint(Graphics g) {
        if (this.textHeight > 0) {
            this.paintText(g, this.width, this.textHeight);
        }
        if (this.image != null) {
            g.drawImage(this.image, 2, this.textHeight + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void initStatics() {
        downloading = null;
    }
}
