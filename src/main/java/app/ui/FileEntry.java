package app.ui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A folder or image file of the phone's file system, as a node of the browse tree that
 * PhotoBrowser keeps. Type 0 is a folder (its name ends in "/"), 1 a JPEG, 2 a GIF and 3 a PNG.
 * The root has no parent and an empty name; its children are the file system roots.
 */
public final class FileEntry {
    private final FileEntry parent;
    private final String name;
    private final int type;
    private final Vector children;
    /**
     * Set on the folders walked through to reach the saved photo folder. Such a folder holds only
     * the walked child, so it is listed again before it is shown.
     */
    private boolean stale;

    public FileEntry(FileEntry parent, String name, int type) {
        this.parent = parent;
        this.name = name;
        this.type = type;
        this.children = new Vector();
    }

    public final String getName() {
        return this.name;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isDirectory() {
        return this.type == 0;
    }

    public final boolean isImage() {
        return this.type != 0;
    }

    public final FileEntry getParent() {
        return this.parent;
    }

    public final boolean canGoUp() {
        return this.parent != null;
    }

    /**
     * The path below the file system roots, e.g. "C:/Images/" for a folder Images on root C:/.
     */
    public final String getPath() {
        if (this.parent == null) {
            return this.name;
        }
        return this.parent.getPath() + this.name;
    }

    public final String getUrl() {
        return "file:///" + this.getPath();
    }

    public final void addChild(FileEntry child) {
        this.children.addElement(child);
    }

    public final Enumeration elements() {
        return this.children.elements();
    }

    public final boolean isLoaded() {
        return !this.children.isEmpty();
    }

    public final void setStale(boolean stale) {
        this.stale = stale;
    }

    public final boolean isStale() {
        return this.stale;
    }

    /**
     * Drops the children, so the next listing reads the folder again.
     */
    public final void refresh() {
        this.children.removeAllElements();
        this.stale = false;
    }
}
