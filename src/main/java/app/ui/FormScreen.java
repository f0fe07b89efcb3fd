package app.ui;

/**
 * A form with a title line as its first item.
 */
public final class FormScreen extends FormItem {

    private final TextItem titleItem;

    public FormScreen(String name, String title, ComposeListener listener) {
        super(name, listener);
        this.titleItem = new TextItem("title", title, listener);
        this.add(this.titleItem);
    }

    public final TextItem getTitleItem() {
        return this.titleItem;
    }

    public final void setTitle(String title) {
        this.titleItem.setText(title);
    }

    /**
     * Everything but the title goes, and the title is cleared.
     */
    public final void removeAll() {
        super.removeAll();
        this.titleItem.setText("");
        this.add(this.titleItem);
    }
}
