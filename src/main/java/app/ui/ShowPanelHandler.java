package app.ui;

/**
 * The soft keys of the start screen: quit, or go on to the choice of a network.
 */
final class ShowPanelHandler extends CommandBinding {

    ShowPanelHandler(MainScreen owner, MainScreen parent) {
        super(parent, new SoftKeySpec(new Object[] { owner.resources.getString("%TXT_QUIT%"), new Integer(ComposeResult.EXIT), null, null }, null, new Object[] { owner.resources.getString("%TXT_OK%"), new Integer(ComposeResult.RUN_SETUP), null, null }));
    }
}
