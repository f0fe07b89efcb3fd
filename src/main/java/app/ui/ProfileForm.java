package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A display picture: a buddy's on the profile, or the user's own in the account settings. The
 * picture is fetched from the server by its url. An editable one reports event 1 on FIRE or a tap,
 * to change the picture.
 */
public final class ProfileForm extends UiComponent {
    private ChatEntry buddy;
    private Image picture;
    /** The url of the picture asked for last; only its answer is taken. */
    private String url;
    private boolean loading;
    private boolean editable = true;
    /** Graphics anchor bits: HCENTER centres the picture, else it is at the left. */
    private int anchor = Graphics.LEFT;
    private int margin;

    public ProfileForm(String name, ComposeListener listener) {
        super(name, listener);
        this.setFocusable(true);
    }

    public final ChatEntry getBuddy() {
        return this.buddy;
    }

    public final void setBuddy(ChatEntry buddy) {
        this.buddy = buddy;
    }

    public final Image getPicture() {
        return this.picture;
    }

    public final void setPicture(Image picture) {
        this.picture = picture;
        this.loading = false;
        this.invalidate();
    }

    /**
     * Clears the picture and asks the server for the one at url; null only clears it.
     */
    public final void setPictureUrl(String url) {
        this.url = url;
        this.setPicture(null);
        if (url != null) {
            this.loading = true;
            MessengerApp app = MessengerApp.getInstance();
            app.getEventHandler().addFileListener(this);
            app.getConnection().retrieveFileRequest(url, this.buddy == null ? "" : this.buddy.getAddress(), this.boxSize(), "png");
        }
    }

    /**
     * Shows that a new picture is on its way.
     */
    public final void showLoading() {
        this.loading = true;
        this.invalidate();
    }

    /**
     * The server's answer for a picture url; null data means it failed. Answers for other urls
     * are not for this picture.
     */
    public final void loadPicture(byte[] data, String url) {
        if (url == null || !url.equals(this.url)) {
            return;
        }
        Image image = null;
        if (data != null) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (IllegalArgumentException e) {
            }
        }
        this.setPicture(image == null ? null : this.fit(image));
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public final void setMargin(int margin) {
        this.margin = margin;
        this.invalidate();
    }

    /**
     * The side of the square the picture is shown in: a quarter of the screen width.
     */
    private int boxSize() {
        return SplashCanvas.getScreenWidth() / 4;
    }

    /**
     * Scales the image down into the box, keeping its proportions.
     */
    private Image fit(Image image) {
        int box = this.boxSize();
        if (image.getWidth() <= box && image.getHeight() <= box) {
            return image;
        }
        return Preferences.scaleImage(image, box);
    }

    public final void layout() {
        this.height = this.boxSize() + 2 * this.margin;
    }

    /**
     * The picture, or a framed empty box; while loading, "..." in the box.
     */
    public final void paint(Graphics g) {
        int box = this.boxSize();
        int x = (this.anchor & Graphics.HCENTER) != 0 ? (this.width - box) / 2 : this.margin;
        int y = this.margin;
        if (this.picture != null) {
            g.drawImage(this.picture, x + box / 2, y + box / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0x999999);
            g.drawRect(x, y, box - 1, box - 1);
        }
        if (this.loading) {
            this.resources.drawText(g, new Object[] { "..." }, x + box / 2, y + box / 2 - this.resources.getMetric(0) / 2, true, false, 0);
        }
    }

    public final boolean handleKey(int keyCode, int action) {
        if (action == 8 && this.editable) {
            this.fire(1, null);
            return false;
        }
        return true;
    }

    public final void pointerEvent(int x, int y, int type) {
        if (type == 3 && this.editable) {
            this.fire(1, null);
        }
    }
}
