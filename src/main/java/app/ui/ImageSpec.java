package app.ui;

import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Image;

/**
 * Names an icon of the resource packs: the image called name, cut into the given number of frames
 * side by side, of which the first is shown.
 */
public final class ImageSpec {
    private final String name;
    private final int frames;

    public ImageSpec(String name, int frames) {
        this.name = name;
        this.frames = frames;
    }

    /**
     * Null when no pack holds the image.
     */
    public final Image getImage() {
        return Preferences.getInstance().getImage(this.name + "." + this.frames + "/0");
    }
}
