/*
 * Selecting while the item named lgn_ntwk_btn has focus sets soft key 1 to an empty label carrying
 * LOGIN_NETWORK and reports the key as handled. With any other focus, or none, the base binding
 * handles the selection.
 */
package app.ui;

/**
 * Handles selection of the network button on the login screen.
 */
public final class LoginNetworkScreen extends CommandBinding {
    private final MainScreen owner;

    LoginNetworkScreen(MainScreen owner, MainScreen parent, SoftKeySpec softKeySpec) {
        super(parent, softKeySpec);
        this.owner = owner;
    }

    public final boolean handleSelect() {
        if (MainScreen.focusedItemOf(this.owner) != null && "lgn_ntwk_btn".equals(MainScreen.focusedItemOf(this.owner).getName())) {
            MainScreen.softKeyBarOf(this.owner).setLabel(1, "", ComposeResult.LOGIN_NETWORK, null, null);
            return true;
        }
        return super.handleSelect();
    }
}
