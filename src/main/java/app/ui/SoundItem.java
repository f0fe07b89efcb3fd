package app.ui;

/**
 * The volume setting: a level from 0 (silent) to 10, shown as a bar of ten marks.
 */
public final class SoundItem extends BaseItem {
    private static final int MAX_VOLUME = 10;

    public SoundItem(String name, String title, ComposeListener listener) {
        super(name, title, listener);
        this.setSelectedIndex(0);
    }

    protected final int getOptionCount() {
        return MAX_VOLUME + 1;
    }

    protected final String buildText() {
        StringBuffer bar = new StringBuffer();
        for (int i = 1; i <= MAX_VOLUME; i++) {
            bar.append(i <= this.getVolume() ? '|' : '.');
        }
        return bar.toString();
    }

    public final int getVolume() {
        return this.getSelectedIndex();
    }

    /**
     * Levels outside 0 to 10 are taken as the nearest one.
     */
    public final void setVolume(int volume) {
        this.setSelectedIndex(Math.max(0, Math.min(MAX_VOLUME, volume)));
    }
}
