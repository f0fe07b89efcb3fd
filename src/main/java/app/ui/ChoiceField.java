package app.ui;

/**
 * An input field with a list of options to pick one from.
 */
public class ChoiceField extends BaseItem {
    public ChoiceField(String name, String title, String[] options, ComposeListener listener) {
        super(name, title, listener);
        for (int i = 0; i < options.length; i++) {
            this.choiceList.addItem(options[i], null);
        }
        if (options.length > 0) {
            this.setSelectedIndex(0);
        }
    }

    public final EntryList getOptions() {
        return this.choiceList;
    }

    /**
     * Selects the first option with this text; nothing changes when there is none.
     */
    public final void selectText(String text) {
        for (int i = 0; i < this.choiceList.getItems().size(); i++) {
            if (((TextItem) this.choiceList.getItems().elementAt(i)).getText().equals(text)) {
                this.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Selects the first option that carries this data; nothing changes when there is none.
     */
    public final void selectData(Object data) {
        for (int i = 0; i < this.choiceList.getItems().size(); i++) {
            if (data.equals(this.choiceList.getItemData(i))) {
                this.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Reports the current selection as if the user had picked it, so that what depends on the
     * field follows it.
     */
    public final void applySelection() {
        this.fire(11, this.buildText());
    }
}
