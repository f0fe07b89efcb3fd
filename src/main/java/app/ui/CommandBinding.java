package app.ui;

/**
 * Sets the soft key labels of a screen whenever they are refreshed. The base puts the screen's
 * SoftKeySpec on the bar; subclasses choose labels from what is shown and focused.
 */
public class CommandBinding {

    protected final MainScreen screen;
    private final SoftKeySpec spec;

    public CommandBinding(MainScreen screen) {
        this(screen, null);
    }

    public CommandBinding(MainScreen screen, SoftKeySpec spec) {
        this.screen = screen;
        this.spec = spec;
    }

    /**
     * The spec's labels. When the spec leaves the centre key free and an item has the focus, the
     * centre key reads "Select" without a command: pressing it reaches the item as FIRE.
     */
    public final void setDefaultLabels() {
        if (this.spec != null) {
            this.spec.apply(MainScreen.softKeyBarOf(this.screen));
        }
        UiComponent focused = MainScreen.focusedItemOf(this.screen);
        if ((this.spec == null || !this.spec.hasLabel(1)) && focused != null && focused.isFocusable()) {
            MainScreen.softKeyBarOf(this.screen).setLabel(1, this.screen.resources.getString("%TXT_SELECT%"), -1, null);
        }
    }

    /**
     * Sets the labels; returns true when they are set.
     */
    public boolean handleSelect() {
        this.setDefaultLabels();
        return true;
    }
}
