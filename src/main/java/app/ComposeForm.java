package app;

import app.ui.ComposeListener;
import app.ui.FormItem;
import app.ui.MainScreen;

import com.ralnerex.messenger.MessengerApp;

/**
 * The screen shown while a picture is sent; close leaves it once the sending is over.
 */
public final class ComposeForm extends FormItem {
    public ComposeForm(String name, ComposeListener listener) {
        super(name, listener);
    }

    /**
     * Goes back to the screen before, if this form is still the one shown.
     */
    public final void close() {
        MainScreen screens = MessengerApp.getInstance().getScreenManager();
        if (screens.getCurrentScreen() != null && screens.getPanel(screens.getCurrentScreen()).getContent() == this) {
            screens.showScreen(screens.getPreviousScreen(), true);
        }
    }
}
