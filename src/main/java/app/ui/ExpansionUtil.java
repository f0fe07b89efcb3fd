package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Preferences;

/**
 * Checks of user input, each of which marks the checked field valid (state 2) or invalid
 * (state 1), and the way back to the start screen.
 */
public final class ExpansionUtil {
    private ExpansionUtil() {
    }

    /**
     * One '@' that is not the first character, a dot after it with text on both sides, and no
     * spaces: "a@b.c" passes, "a@b", "@b.c" and "a@.c" do not.
     */
    public static boolean isValidEmail(String address) {
        int at = address.indexOf('@');
        int dot = address.lastIndexOf('.');
        return at > 0 && at == address.lastIndexOf('@') && dot > at + 1 && dot < address.length() - 1 && address.indexOf(' ') == -1;
    }

    public static void validateGender(GenderField field) {
        field.setState(field.getValue() == null ? 1 : 2);
    }

    /**
     * The age: one to three digits giving more than 0.
     */
    public static void validateAge(AppContext field) {
        String text = field.getText();
        boolean valid = text.length() > 0 && text.length() <= 3;
        for (int i = 0; valid && i < text.length(); i++) {
            valid = Character.isDigit(text.charAt(i));
        }
        field.setState(valid && Integer.parseInt(text) > 0 ? 2 : 1);
    }

    /**
     * A rating needs at least one star; without one the item shows an error under the stars. From
     * now on the item is checked again whenever it changes.
     */
    public static void validateRating(StarRatingItem item) {
        item.setTouched(true);
        if (item.isUnrated()) {
            item.setState(1);
            item.setErrorText(Preferences.getInstance().getText("%TXT_INVALIDENTRY%"));
        } else {
            item.setState(2);
            item.setErrorText((String) null);
        }
    }

    /**
     * Checks an item again as the focus leaves it. StarRatingItem is the one ExpandableItem.
     */
    public static void expand(ExpandableItem item) {
        validateRating((StarRatingItem) item);
    }

    /**
     * The welcome screen until the soft keys are set up, the login screen after that.
     */
    public static void showStartScreen() {
        MainScreen screens = MessengerApp.getInstance().getScreenManager();
        screens.showScreen(screens.getSoftKeyBar().isInitialized() ? Screen.LOGIN : Screen.WELCOME, true);
    }
}
