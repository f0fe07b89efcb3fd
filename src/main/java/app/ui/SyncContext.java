package app.ui;

/**
 * The form of a start screen on which a setup job runs: the login screen while the language list
 * loads, the loading screen while a language downloads. It holds a list, whose first entry is
 * selected when the job starts, and the progress bar the job reports to.
 */
public final class SyncContext extends FormItem {
    private final EntryList list;
    private final ProgressListener progress;

    public SyncContext(String name, ComposeListener listener) {
        super(name, listener);
        this.setLayoutMode(FILL);
        this.list = new EntryList("list", null, listener);
        this.list.setBorder(0);
        this.progress = new ProgressListener("progress", listener);
        this.add(this.list);
        this.add(this.progress);
    }

    public final EntryList getList() {
        return this.list;
    }

    public final ProgressListener getProgressListener() {
        return this.progress;
    }
}
