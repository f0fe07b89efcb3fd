package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.RecentChats;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The buddy list: the recent chats (when shown) and the contacts of every signed-in account, in
 * the groups the chosen view makes. Each row is a node (a group, which opens and closes) or a
 * contact with its presence icon and title. Marked rows, the offline contacts and groups, are
 * left out while offline contacts are hidden. While a banner is active it is the first row.
 * FIRE reports the selected row to the listener as event 32; a move of the selection is reported
 * as event 33.
 */
public final class ContactsTree extends FormItem {
    /** Pixels a row is moved right per level. */
    private static final int INDENT = 8;

    private final ItemNode    root;
    private final RenderCache renderCache;
    private AdItem            ad;
    private boolean           adActive = true;
    private boolean           hideMarked;
    private int               selectedIndex;
    /** The row drawn at the top. */
    private int               topIndex;

    public ContactsTree(String name, ComposeListener listener) {
        super(name, listener);
        MessengerApp app = MessengerApp.getInstance();
        if (app.getSettings().isShowRecentChats()) {
            this.root = new ConcatenatedNode(RecentChats.getInstance().getChatList(), app.getContactList());
        } else {
            this.root = app.getContactList();
        }
        this.root.setListener(this);
        this.renderCache = new RenderCache(this.root);
        app.getBanners().addListener(this, 0);
        app.getBanners().startRefresh(false);
    }

    /**
     * Hides or shows the offline contacts; with rebuild, the contacts are also grouped and sorted
     * again by the view (showBy) and the order (sortBy).
     */
    public final void applySorting(int sortBy, int showBy, boolean hideOffline, boolean rebuild) {
        this.hideMarked = hideOffline;
        if (rebuild) {
            MessengerApp.getInstance().rebuildScreens(showBy, sortBy);
        } else {
            this.refreshLayout();
        }
    }

    /**
     * After the rows were built anew: every row is laid out again.
     */
    public final void refreshLayout() {
        this.renderCache.clear();
        this.topIndex = 0;
        this.invalidate();
    }

    /**
     * Called by the nodes when rows were added, removed or changed; structural is set when a node
     * was added.
     */
    public final void setDirty(boolean structural) {
        this.invalidate();
    }

    /**
     * Whether marked rows (offline contacts and groups) are left out and not counted.
     */
    public final boolean isMarkedHidden() {
        return this.hideMarked;
    }

    public final void setActive(boolean active) {
        this.adActive = active;
        this.invalidate();
    }

    public final void onBannerChanged(BannerImage banner) {
        if (this.ad == null) {
            this.ad = new AdItem(banner);
            // The new ad row goes on top: the selection moves down with the row it was on.
            this.selectedIndex += this.adRows();
        } else {
            this.ad.setBanner(banner);
        }
        this.invalidate();
    }

    private int adRows() {
        return (this.ad != null && this.adActive) ? 1 : 0;
    }

    private int rowCount() {
        return this.adRows() + this.root.countVisible(this.hideMarked);
    }

    private ListItem rowAt(int index) {
        if (index < this.adRows()) {
            return this.ad;
        }
        return this.root.getItem(index - this.adRows(), this.hideMarked);
    }

    /**
     * The selected row, or null when the list is empty.
     */
    public final ListItem getSelectedItem() {
        int count = this.rowCount();
        if (count == 0) {
            return null;
        }
        return this.rowAt(Math.min(this.selectedIndex, count - 1));
    }

    /**
     * Opens a closed node or closes an open one, when a node is selected.
     */
    public final void expandSelected() {
        ListItem item = this.getSelectedItem();
        if (item instanceof ItemNode) {
            ((ItemNode) item).setOpen(!((ItemNode) item).isOpen());
            this.invalidate();
            this.fire(33, null);
        }
    }

    /** The first row is selected, so up leaves the list. */
    public final boolean isAtTop() {
        return this.selectedIndex <= 0;
    }

    /** The last row is selected, so down leaves the list. */
    public final boolean isAtBottom() {
        return this.selectedIndex >= this.rowCount() - 1;
    }

    public final void selectFirst() {
        this.select(0);
    }

    public final void selectLast() {
        this.select(Math.max(0, this.rowCount() - 1));
    }

    private void select(int index) {
        if (index != this.selectedIndex) {
            this.selectedIndex = index;
            this.invalidate();
            this.fire(33, null);
        }
    }

    private static int levelOf(ListItem item) {
        ItemNode parent = null;
        if (item instanceof ItemNode) {
            return Math.max(0, ((ItemNode) item).getDepth());
        } else if (item instanceof ChatEntry) {
            parent = ((ChatEntry) item).getParentNode();
        } else if (item instanceof EmptyChatItem) {
            parent = ((EmptyChatItem) item).getParent();
        }
        return parent == null ? 0 : Math.max(0, parent.getDepth() + 1);
    }

    /**
     * A contact's picture while pictures are shown (the 'no picture' image until it is fetched),
     * else null.
     */
    private static Image pictureOf(ListItem item) {
        MessengerApp app = MessengerApp.getInstance();
        if (item instanceof ChatEntry && app.getSettings().isShowPictures()) {
            return app.getAvatarCache().loadImage(((ChatEntry) item).getPictureUrl());
        }
        return null;
    }

    /** The pixels a row's picture takes left of its text. */
    private static int pictureWidth(Image picture) {
        return picture == null ? 0 : picture.getWidth() + 2;
    }

    /**
     * The lines of a contact or node row, laid out for the width left after its indent and picture.
     */
    private Object[] linesOf(ListItem item) {
        int level = levelOf(item);
        return this.renderCache.renderItem(item, this.width - level * INDENT - 4 - pictureWidth(pictureOf(item)), this.hideMarked, level);
    }

    private int rowHeight(ListItem item) {
        return this.rowHeight(item, item instanceof AdItem ? null : this.linesOf(item));
    }

    /**
     * Each line is as high as the font or its highest icon; a row has 1 pixel above and below.
     * The lines are the row's from linesOf; the banner row has none. A row is at least as high as its picture.
     */
    private int rowHeight(ListItem item, Object[] lines) {
        if (item instanceof AdItem) {
            this.ad.setWidth(this.width);
            this.ad.layout();
            return this.ad.getHeight() + 2;
        }
        Image picture = pictureOf(item);
        return Math.max(TextLayout.heightOf(lines, this.resources.getMetric(RenderCache.groupFlag(item))), picture == null ? 0 : picture.getHeight()) + 2;
    }

    /**
     * Keeps the selection inside the rows and the selected row inside the shown area.
     */
    private void scrollToSelection() {
        int count = this.rowCount();
        this.selectedIndex = Math.max(0, Math.min(this.selectedIndex, count - 1));
        if (this.topIndex > this.selectedIndex) {
            this.topIndex = this.selectedIndex;
        }
        int used = 0;
        for (int i = this.selectedIndex; i >= this.topIndex; i--) {
            ListItem item = this.rowAt(i);
            used += item == null ? 0 : this.rowHeight(item);
            if (used > this.height && i < this.selectedIndex) {
                this.topIndex = i + 1;
                break;
            }
        }
    }

    /**
     * The rows keep the size the tab gives the list.
     */
    public final void layout() {
        this.dirty = false;
    }

    public final void paint(Graphics g) {
        this.scrollToSelection();
        this.dirty = false;
        g.setColor(this.resources.getColor(Preferences.COLOR_BACKGROUND));
        g.fillRect(0, 0, this.width, this.height);
        int count = this.rowCount();
        int y = 0;
        for (int i = this.topIndex; i < count && y < this.height; i++) {
            ListItem item = this.rowAt(i);
            if (item == null) {
                break;
            }
            Object[] lines = item instanceof AdItem ? null : this.linesOf(item);
            int rowHeight = this.rowHeight(item, lines);
            if (i == this.selectedIndex && this.isSelected()) {
                Preferences.drawHighlight(g, 0, y, this.width, rowHeight, this.resources.getColor(Preferences.COLOR_HIGHLIGHT), this.resources.getColor(Preferences.COLOR_HEADER));
            }
            if (item instanceof AdItem) {
                g.translate(0, y + 1);
                this.ad.paint(g);
                g.translate(0, -y - 1);
            } else {
                Image picture = pictureOf(item);
                if (picture != null) {
                    g.drawImage(picture, levelOf(item) * INDENT + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                }
                this.resources.drawText(g, lines, levelOf(item) * INDENT + 2 + pictureWidth(picture), y + 1, false, false, RenderCache.groupFlag(item));
            }
            y += rowHeight;
        }
    }

    /**
     * Up and down move the selection; FIRE reports the selected row. Other keys, and up and down
     * at the ends of the list, go unused.
     */
    public final boolean handleKey(int keyCode, int action) {
        if (action == 1 && this.selectedIndex > 0) {
            this.select(this.selectedIndex - 1);
            return false;
        }
        if (action == 6 && this.selectedIndex < this.rowCount() - 1) {
            this.select(this.selectedIndex + 1);
            return false;
        }
        if (action == 8) {
            ListItem item = this.getSelectedItem();
            if (item != null) {
                this.fire(32, item);
            }
            return false;
        }
        return true;
    }

    /**
     * A press selects the row under it; a release on the selected row reports it as FIRE does.
     */
    public final void pointerEvent(int x, int y, int type) {
        if (type == 2) {
            return;
        }
        int count = this.rowCount();
        int top = 0;
        for (int i = this.topIndex; i < count && top < this.height; i++) {
            ListItem item = this.rowAt(i);
            if (item == null) {
                return;
            }
            int rowHeight = this.rowHeight(item);
            if (y >= top && y < top + rowHeight) {
                if (type == 1) {
                    this.select(i);
                } else if (i == this.selectedIndex) {
                    this.fire(32, item);
                }
                return;
            }
            top += rowHeight;
        }
    }
}
