package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.RecordCache;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The emoticon picker: a grid of the emoticons a network offers. FIRE on an emoticon reports
 * event 1 with its markup. While the network's own pack is not loaded, a last cell offers to
 * download it. The target is the chat the emoticon goes to, or null for the compose box.
 */
public final class EmoticonSelect extends FormItem {
    private Network      network;
    private Conversation target;
    /** Emoticon names, in grid order. */
    private Vector       names = new Vector();
    private int          selectedIndex;
    private boolean      downloading;
    private int          cellSize;
    private int          columns = 1;

    public EmoticonSelect(String name, ComposeListener listener) {
        super(name, listener);
        this.setFocusable(true);
    }

    public final void setNetwork(Network network, Conversation target) {
        this.network = network;
        this.target  = target;
        this.selectedIndex = 0;
        this.reload();
    }

    /**
     * Reads the emoticons of the network again, as after its pack was downloaded.
     */
    public final void reload() {
        this.names = RecordCache.getEmoticons(this.network);
        if (this.selectedIndex >= this.cellCount()) {
            this.selectedIndex = 0;
        }
        this.invalidate();
    }

    public final Conversation getTarget() {
        return this.target;
    }

    /**
     * The text the selected emoticon is typed as (such as ":)"), which the chat shows as its icon;
     * null while the download cell is selected.
     */
    public final String getSelectedEmoticon() {
        if (this.selectedIndex >= this.names.size()) {
            return null;
        }
        return RecordCache.getText((String) this.names.elementAt(this.selectedIndex), this.network);
    }

    public final boolean isDownloading() {
        return this.downloading;
    }

    public final void setDownloading(boolean downloading) {
        this.downloading = downloading;
        this.invalidate();
    }

    /**
     * The file name of the network's own emoticon pack.
     */
    public final String getPackName() {
        return this.network.getPackFileName();
    }

    private boolean hasDownloadCell() {
        return this.network != null && this.network.getHandler() == null && !this.downloading;
    }

    private int cellCount() {
        return this.names.size() + (this.hasDownloadCell() ? 1 : 0);
    }

    private Image iconAt(int index) {
        return RecordCache.getImage((String) this.names.elementAt(index), this.network);
    }

    /**
     * Cells are square, as large as the largest icon or a line of text, and fill the width.
     */
    public final void layout() {
        int size = this.resources.getMetric(0);
        for (int i = 0; i < this.names.size(); i++) {
            Image icon = this.iconAt(i);
            if (icon != null) {
                size = Math.max(size, Math.max(icon.getWidth(), icon.getHeight()));
            }
        }
        this.cellSize = size + 6;
        this.columns  = Math.max(1, this.width / this.cellSize);
        this.dirty    = false;
    }

    public final void paint(Graphics g) {
        if (this.dirty) {
            this.layout();
        }
        g.setColor(this.resources.getColor(Preferences.COLOR_BACKGROUND));
        g.fillRect(0, 0, this.width, this.height);
        int count = this.cellCount();
        // the row of the selection is kept in view
        int selectedRow = this.selectedIndex / this.columns;
        if (selectedRow * this.cellSize < this.scrollPos) {
            this.scrollPos = selectedRow * this.cellSize;
        } else if ((selectedRow + 1) * this.cellSize > this.scrollPos + this.height) {
            this.scrollPos = (selectedRow + 1) * this.cellSize - this.height;
        }
        for (int i = 0; i < count; i++) {
            int x = (i % this.columns) * this.cellSize;
            int y = (i / this.columns) * this.cellSize - this.scrollPos;
            if (y + this.cellSize <= 0 || y >= this.height) {
                continue;
            }
            if (i == this.selectedIndex) {
                Preferences.drawHighlight(g, x, y, this.cellSize, this.cellSize, this.resources.getColor(Preferences.COLOR_HIGHLIGHT), this.resources.getColor(Preferences.COLOR_HEADER));
            }
            if (i < this.names.size()) {
                Image icon = this.iconAt(i);
                if (icon != null) {
                    g.drawImage(icon, x + this.cellSize / 2, y + this.cellSize / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                this.resources.drawText(g, new Object[] { "+" }, x + this.cellSize / 2, y + (this.cellSize - this.resources.getMetric(1)) / 2, true, false, 1);
            }
        }
    }

    /**
     * The arrows move the selection in the grid; FIRE picks the selected cell.
     */
    public final boolean handleKey(int keyCode, int action) {
        int count = this.cellCount();
        int index = this.selectedIndex;
        if (action == 2) {
            index--;
        } else if (action == 5) {
            index++;
        } else if (action == 1) {
            index -= this.columns;
        } else if (action == 6) {
            index += this.columns;
        } else if (action == 8) {
            this.pick();
            return false;
        } else {
            return true;
        }
        if (index < 0 || index >= count) {
            return true;
        }
        this.selectedIndex = index;
        return false;
    }

    /**
     * A press selects the cell under it, a release there picks it.
     */
    public final void pointerEvent(int x, int y, int type) {
        if (this.cellSize == 0 || type == 2) {
            return;
        }
        int column = x / this.cellSize;
        int index  = ((y + this.scrollPos) / this.cellSize) * this.columns + column;
        if (column >= this.columns || index >= this.cellCount()) {
            return;
        }
        if (type == 1) {
            this.selectedIndex = index;
        } else if (index == this.selectedIndex) {
            this.pick();
        }
    }

    private void pick() {
        if (this.selectedIndex < this.names.size()) {
            this.fire(1, this.getSelectedEmoticon());
        } else if (this.selectedIndex < this.cellCount() && this.listener != null) {
            // the download is asked for as the screen's command, as a soft key would
            this.listener.handleEvent(new ComposeResult(MessengerApp.getInstance().getScreenManager(), ComposeResult.DOWNLOAD_EMOTICONS, null));
        }
    }
}
