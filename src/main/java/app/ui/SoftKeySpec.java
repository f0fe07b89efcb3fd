package app.ui;

/**
 * The labels of the three soft keys (left, centre, right) a screen shows by default. Each slot
 * is null or { label text, Integer command or null, ComposeResult[] menu or null, data }: a
 * command fires when the key is pressed, a menu opens as a popup list.
 */
public final class SoftKeySpec {

    private final Object[][] slots;

    public SoftKeySpec(Object[] left, Object[] centre, Object[] right) {
        this.slots = new Object[][] { left, centre, right };
    }

    public final boolean hasLabel(int slot) {
        return this.slots[slot] != null;
    }

    /**
     * Puts the labels of the slots that have one on the bar.
     */
    public final void apply(CommandBar bar) {
        for (int i = 0; i < 3; i++) {
            Object[] slot = this.slots[i];
            if (slot != null) {
                bar.setLabel(i, (String) slot[0], slot[1] == null ? -1 : ((Integer) slot[1]).intValue(), (ComposeResult[]) slot[2], slot[3]);
            }
        }
    }
}
