/*
 * When the handler is selected, it finds which settings form the owner screen shows and relabels
 * that screen's soft key bar to match. Slot 0 takes the accept or options key and slot 2 the key
 * that leaves. The form names are tested in a fixed order and the first match wins, so any form
 * not named falls to the last branch. Each label carries a ComposeResult code, or -1 with an array
 * of ComposeResult entries as its choices.
 */
package app.ui;

import com.ralnerex.messenger.Preferences;

/**
 * The soft keys of the settings screen follow the form on display: the account forms save or
 * cancel, the other forms offer their options and go back.
 */
final class ContactsFormHandler extends CommandBinding {

    /**
     * The screen whose form is tested and whose bar is relabelled; it is kept apart from the
     * parent handed to the superclass.
     */
    private final MainScreen owner;

    ContactsFormHandler(MainScreen owner, MainScreen parent) {
        super(parent);
        this.owner = owner;
    }

    public final boolean handleSelect() {
        // The bar and form are looked up on each select, so the labels follow the form on display
        // at that moment.
        CommandBar bar = MainScreen.softKeyBarOf(this.owner);
        Preferences texts = this.owner.resources;
        if (this.owner.isInSettingsForm("addaccount_ea")) {
            bar.setLabel(0, texts.getString("%TXT_ADD%"), ComposeResult.CONFIRM_ADD_ACCOUNT, null);
            bar.setLabel(2, texts.getString("%TXT_CANCEL%"), ComposeResult.CANCEL_ADD_ACCOUNT, null);
        } else if (this.owner.isInSettingsForm("addaccount_ea_result")) {
            // The result form after adding an account has only a right key, and it leaves through
            // the same code as cancelling an edit.
            bar.setLabel(2, texts.getString("%TXT_OK%"), ComposeResult.CANCEL_EDIT_ACCOUNT, null);
        } else if (this.owner.isInSettingsForm("edit_ralnerex")) {
            bar.setLabel(0, texts.getString("%TXT_SAVE%"), ComposeResult.SAVE_RALNEREX_ACCOUNT, null);
            bar.setLabel(2, texts.getString("%TXT_CANCEL%"), ComposeResult.CANCEL_EDIT_RALNEREX, null);
        } else if (this.owner.isInSettingsForm("edit_presence")) {
            bar.setLabel(0, texts.getString("%TXT_SAVE%"), ComposeResult.SAVE_PRESENCE_ACCOUNT, null);
            bar.setLabel(2, texts.getString("%TXT_CANCEL%"), ComposeResult.CANCEL_EDIT_ACCOUNT, null);
        } else if (this.owner.isInSettingsForm("edit_network")) {
            bar.setLabel(0, texts.getString("%TXT_SAVE%"), ComposeResult.SAVE_NETWORK_ACCOUNT, null);
            bar.setLabel(2, texts.getString("%TXT_CANCEL%"), ComposeResult.CANCEL_EDIT_ACCOUNT, null);
        } else if (this.owner.isInSettingsForm("nw_not_sup")) {
            // The unsupported-network notice offers only a way back, with no left key.
            bar.setLabel(2, texts.getString("%TXT_BACK%"), ComposeResult.CLOSE_NOT_SUPPORTED, null);
        } else if (this.owner.isInSettingsForm("aboutpanel")) {
            bar.setLabel(2, texts.getString("%TXT_BACK%"), ComposeResult.BACK, null);
        } else if (this.owner.isInSettingsForm("settings_accounts_main")) {
            // The code is -1 and the array supplies the choices: add, edit, sign the selected
            // account in or out, delete, and sign out of all.
            bar.setLabel(0, texts.getString("%TXT_OPTIONS%"), -1, new ComposeResult[] {
                new ComposeResult(this.owner, ComposeResult.ADD_ACCOUNT, texts.getString("%TXT_ADD_ACCOUNT%")),
                new ComposeResult(this.owner, ComposeResult.EDIT_ACCOUNT, texts.getString("%TXT_EDIT%")),
                new ComposeResult(this.owner, ComposeResult.SIGN_IN_SELECTED, texts.getString("%TXT_SIGNIN%")),
                new ComposeResult(this.owner, ComposeResult.SIGN_OUT_SELECTED, texts.getString("%TXT_SIGNOUT%")),
                new ComposeResult(this.owner, ComposeResult.REMOVE_ACCOUNT, texts.getString("%TXT_DELETE%")),
                new ComposeResult(this.owner, ComposeResult.SIGN_OUT_ALL, texts.getString("%TXT_SIGNOUT_ALL%"))
            });
            bar.setLabel(2, texts.getString("%TXT_BACK%"), ComposeResult.CLOSE_SETTINGS, null);
        } else {
            // The general, own-account and lifestream forms are saved together.
            bar.setLabel(0, texts.getString("%TXT_OPTIONS%"), -1, new ComposeResult[] {
                new ComposeResult(this.owner, ComposeResult.SAVE_SETTINGS, texts.getString("%TXT_SAVE%")),
                new ComposeResult(this.owner, ComposeResult.SHOW_LANGUAGES, texts.getString("%TXT_LANGUAGE%")),
                new ComposeResult(this.owner, ComposeResult.CHECK_UPDATE, texts.getString("%TXT_UPDT_T%")),
                new ComposeResult(this.owner, ComposeResult.ABOUT, texts.getString("%TXT_ABOUT%")),
                new ComposeResult(this.owner, ComposeResult.HELP, texts.getString("%TXT_HELP%"))
            });
            bar.setLabel(2, texts.getString("%TXT_BACK%"), ComposeResult.CLOSE_SETTINGS, null);
        }
        // Called once after whichever branch ran, with the bar already holding that form's labels.
        this.setDefaultLabels();
        return true;
    }
}
