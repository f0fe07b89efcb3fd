package app.ui;

/**
 * The choice of gender: a male and a female option, with "M" and "F" as their values. Nothing is
 * selected at first.
 */
public final class GenderField extends ChoiceField {
    public GenderField(String name, String title, String male, String female, ComposeListener listener) {
        super(name, title, new String[0], listener);
        this.choiceList.addItem(male, "M");
        this.choiceList.addItem(female, "F");
    }

    /**
     * "M", "F", or null when nothing is selected.
     */
    public final String getValue() {
        return (String) this.choiceList.getSelectedData();
    }
}
