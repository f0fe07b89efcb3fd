package app.ui;

/**
 * The soft keys of the contacts screen follow the node and item on display.
 */
final class ChatFormHandler extends CommandBinding {

    private final MainScreen owner;

    ChatFormHandler(MainScreen owner, MainScreen parent) {
        super(parent);
        this.owner = owner;
    }

    public final boolean handleSelect() {
        MainScreen.buildSoftKeys(this.owner, this);
        return true;
    }
}
