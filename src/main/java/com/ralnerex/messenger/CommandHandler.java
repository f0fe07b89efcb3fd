/*
 * Turns user actions and network results into work on the messenger's screens, accounts and chats,
 * on the MIDP platform. handleEvent receives every ComposeResult and routes it by source. A null
 * source carries results raised inside the program, such as emoticon downloads and composer
 * actions. Events whose source is the MainScreen navigator go through the type chain in
 * handleCommand. Notice buttons reach onAlertButton, which acts on the name of the notice
 * currently shown. attach must run first, since navigator, settings, accounts and alerts are only
 * set there, and returnPanel, pendingPanel and lastPicture carry state from an action to its
 * follow-up.
 */
package com.ralnerex.messenger;

import app.ui.AccountsNotice;
import app.ui.AdItem;
import app.ui.AppContext;
import app.ui.BannerCache;
import app.ui.BannerImage;
import app.ui.BannerPromo;
import app.ui.ChatControls;
import app.ui.ChatEntry;
import app.ui.ItemList;
import app.ui.ChatItem;
import app.ui.CheckItem;
import app.ui.ChoiceField;
import app.ui.ComposeListener;
import app.ui.ComposeResult;
import app.ui.ConnectionLostEvent;
import app.ui.SimpleOrder;
import app.ui.ContactTree;
import app.ui.ContactsTree;
import app.ui.Conversation;
import app.ui.EmoticonSelect;
import app.ui.ExitPromo;
import app.ui.ExitPromoAlt;
import app.ui.ExpansionUtil;
import app.ui.FeedEntry;
import app.ui.FileEntry;
import app.ui.FormItem;
import app.ui.FormScreen;
import app.ui.GenderField;
import app.ui.IdNamePair;
import app.ui.ImageMessage;
import app.ui.ImageSpec;
import app.ui.ItemNode;
import app.ui.LifestreamEntry;
import app.ui.LifestreamNode;
import app.ui.LockedValue;
import app.ui.MainScreen;
import app.ui.UiComponent;
import app.ui.Notification;
import app.ui.OverlayMenu;
import app.ui.PhoneUtil;
import app.ui.PhotoBrowser;
import app.ui.PhotoItem;
import app.ui.ProfileForm;
import app.ui.ProgressListener;
import app.ui.ScreenPanel;
import app.ui.QuickText;
import app.ui.Screen;
import app.ui.ScrollBarItem;
import app.Login;
import app.ui.Contact;
import app.ui.SnapshotImage;
import app.ui.SoundItem;
import app.ui.TabPanel;
import app.ui.StarRatingItem;
import app.ui.TextItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.Display;

/**
 * Most notices, items and tasks built here get this instance, or app.getCommandHandler(), as their
 * listener, so their events come back into handleEvent. Many handlers re-enter handleEvent with a
 * new ComposeResult whose source is the navigator, so that they reuse a handleCommand branch
 * instead of repeating its steps.
 */
public final class CommandHandler implements ComposeListener {
    private final MessengerApp app;
    private final Preferences resources;
    /**
     * The Vector that app.getSessions() returned at construction. The account loops read it, and
     * SIGN_OUT_ALL drains it from the front.
     */
    private final Vector sessions;
    private MessengerEventHandler accounts;
    private MainScreen navigator;
    private OverlayMenu alerts;
    private SettingsStore settings;
    /**
     * The conversation to reopen when a side panel closes. SHOW_PROFILE, SHOW_QUICKTEXTS,
     * EDIT_QUICKTEXTS and showInvitePanel set it. Quick-text sending, CLOSE_PROFILE,
     * CANCEL_INVITE, SEND_INVITE and sendInvites read it. EDIT_QUICKTEXTS sets it to null when
     * started from settings.
     */
    private Conversation returnPanel;
    /**
     * The node that was current when pickPicture ran. A ChatItem means the chosen picture goes to
     * that chat's buddy, and anything else means it becomes the account's own picture. The
     * fileimageok answer, CANCEL_FILE and a failed file load set it back to null.
     */
    private Conversation pendingPanel;
    /** The picture last sent to a contact, {buddy, data, image}: Retry sends it again when it failed. */
    private Object[] lastPicture;

    /**
     * Only the app, the Preferences instance and the session Vector are taken here. The UI fields
     * stay null until attach runs.
     */
    public CommandHandler(MessengerApp app) {
        this.app = app;
        this.resources = Preferences.getInstance();
        this.sessions = app.getSessions();
    }

    /**
     * Must be called before any event is handled, because every branch of handleEvent reads
     * navigator or alerts. The OverlayMenu is taken from the navigator, so both refer to the same
     * screen.
     */
    public final void attach(MainScreen navigator, SettingsStore settings, MessengerEventHandler accounts) {
        this.navigator = navigator;
        this.settings = settings;
        this.accounts = accounts;
        this.alerts = navigator.getOverlayMenu();
    }

    /**
     * The branches are tested in order and the first match wins, so a source that passes several
     * instanceof tests is handled only by the earliest one. For example, an AppContext event of
     * type 2 only gets focus and never reaches onChoiceChanged. An event that matches no branch is
     * dropped without any effect.
     */
    public final void handleEvent(ComposeResult event) {
        // With no source, only the type number tells these internal results apart.
        if (event.getSource() == null) {
            if (event.getType() == 23) {
                this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
                this.alerts.show(new AccountsNotice("languagenospace", this.resources.getText("%TXT_ALERT%"), this.resources.getText("%TXT_LANG_NOSPACE%"), "warning", 0, this, null));
            } else if (event.getType() == 22) {
                this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
                this.alerts.show(new AccountsNotice("languagefailed", this.resources.getText("%TXT_ALERT%"), this.resources.getText("%TXT_LANGUAGE_FAILED%"), "warning", 0, this, null));
            } else if (event.getType() == 21) {
                // Type 21 reloads the whole UI and resets the settings through restart(true,
                // true).
                this.restart(true, true);
            } else if (event.getType() == 34) {
                // The data holds two byte counts, the required size first and the free size
                // second. Integer division by 1024 turns each into whole kB: {51200, 204800} reads
                // "50 kB" and "200 kB", and 1500 bytes reads "1 kB".
                int[] sizes = (int[]) event.getData();
                ((ScrollBarItem) this.navigator.getPanel(Screen.EMOTICON_DOWNLOAD).getContent().getItem("scroll")).setText(new StringBuffer().append("`c000000`").append(this.resources.getText("%TXT_SURE_TO_DL%")).append("\n\n").append(this.resources.getText("%TXT_SPACE_REQ%")).append(" ").append(sizes[0] / 1024).append(" kB\n").append(this.resources.getText("%TXT_FREE_SPACE%")).append(" ").append(sizes[1] / 1024).append(" kB").toString());
                this.navigator.showScreen(Screen.EMOTICON_DOWNLOAD, true);
            } else if (event.getType() == 35) {
                this.navigator.showPanel("contactstree", "emoselect", true);
                this.alerts.show(new AccountsNotice("emopackna", this.resources.getText("%TXT_ALERT%"), this.resources.getText("%TXT_EMO_NA%"), "warning", 0, this, null));
            } else if (event.getType() == 33) {
                this.navigator.showPanel("contactstree", "emoselect", true);
                this.alerts.show(new AccountsNotice("rmsfull", this.resources.getText("%TXT_ALERT%"), this.resources.getText("%TXT_RMS_FULL%"), "warning", 0, this, null));
            } else if (event.getType() == 31) {
                // The progress notification "emo_dl_started" that DOWNLOAD_EMOTICONS showed is
                // dismissed before the success notice appears. The picker then leaves downloading
                // mode and reloads and repaints, so the new pack appears.
                this.alerts.dismiss("emo_dl_started");
                this.alerts.show(new Notification("emosuccess", this.resources.getText("%TXT_EMO_DL_SUCCESS%"), "info", this, null, this.alerts));
                ((EmoticonSelect) this.navigator.getPanel("emoselect")).setDownloading(false);
                ((EmoticonSelect) this.navigator.getPanel("emoselect")).reload();
                ((EmoticonSelect) this.navigator.getPanel("emoselect")).invalidate();
            } else if (event.getType() == 32) {
                ((EmoticonSelect) this.navigator.getPanel("emoselect")).setDownloading(false);
                this.alerts.show(new AccountsNotice("emofailed", this.resources.getText("%TXT_ALERT%"), this.resources.getText("%TXT_EMO_DL_FAILED%"), "warning", 0, this, null));
            } else if (event.getType() == 4) {
                // Type 4 sends text to the composer's current target. The conversation id, session
                // and contact are read from the composer before its text is cleared.
                // INSERT_EMOTICON and SEND_QUICKTEXT raise type 4 with their own text as data, so
                // they reuse this send path.
                this.navigator.showScreen(Screen.CONTACTS, false);
                this.sendMessage((String) event.getData(), this.navigator.getComposer().getConversationId(), this.navigator.getComposer().getTargetSession(), this.navigator.getComposer().getContact());
                this.navigator.getComposer().setString("");
            } else if (event.getType() == 2) {
                this.navigator.showPanel("contactstree", "emoselect", true);
            } else if (event.getType() == 3) {
                this.navigator.showPanel("contactstree", "quicktexts", true);
            } else if (event.getType() == 5) {
                // Type 5 leaves the composer without sending. If the open node is not the contacts
                // root and still has no items, as right after openChat, it is closed and the
                // tree's first item is opened, so no blank chat stays open.
                this.navigator.getComposer().setString("");
                if (!"contactstree".equals(this.navigator.getContactTree().getCurrentNode().toString()) && this.navigator.getContactTree().getCurrentNode().getItems().size() == 0) {
                    this.navigator.getContactTree().close(this.navigator.getContactTree().getCurrentNode());
                    this.navigator.getContactTree().open((Conversation) this.navigator.getContactTree().getItems().firstElement());
                }

                String conversationId = this.navigator.getComposer().getConversationId();
                ChatEntry buddy = this.navigator.getComposer().getContact();
                // This is the same typing-stop rule as the end of sendMessage. With no
                // conversation id the buddy is told directly. Otherwise the chat session is looked
                // up: a chat with fewer than two participants notifies its buddy, and a group chat
                // notifies the room only when it has an id.
                if (conversationId == null && buddy != null) {
                    this.app.getConnection().sendTyping(buddy, false);
                } else {
                    ChatSession chatSession;
                    if ((chatSession = (ChatSession) this.navigator.findChatSession(this.navigator.getComposer().getTargetSession(), conversationId).getModel()).getParticipants().size() < 2) {
                        ChatEntry other;
                        if ((other = chatSession.getBuddy()) != null) {
                            this.app.getConnection().sendTyping(other, false);
                        }
                    } else if (chatSession.getId() != null) {
                        this.app.getConnection().sendRoomTyping(chatSession, false);
                    }
                }

                this.navigator.showScreen(Screen.CONTACTS, false);
            } else if (event.getType() == 6) {
                String text;
                // Type 6 posts a comment on the feed entry the composer replies to. Text of only
                // spaces trims to "" and posts nothing. Either way reply mode is cleared and the
                // contacts screen comes back.
                String comment = (text = (String) event.getData()) != null ? text.trim() : null;
                if (!"".equals(comment)) {
                    FeedEntry entry = this.navigator.getComposer().getReplyTarget();
                    this.navigator.getComposer().setString("");
                    this.app.getConnection().comment(entry.getSession(), entry.getId(), comment);
                }

                this.navigator.getComposer().setReplyMode(null);
                this.navigator.showScreen(Screen.CONTACTS, false);
            } else if (event.getType() == 7) {
                this.navigator.getComposer().setString("");
                this.navigator.getComposer().setReplyMode(null);
                this.navigator.showScreen(Screen.CONTACTS, false);
            } else if (event.getType() == 8) {
                String text;
                String status = (text = (String) event.getData()) != null ? text.trim() : null;
                this.navigator.getComposer().setString("");
                this.navigator.getComposer().setReplyMode(null);
                // Type 8 posts one status text to each session whose status is 2 and whose network
                // reports isAuthRequired, and skips all other sessions. A text that is blank after
                // trimming is posted nowhere.
                if (!"".equals(status)) {
                    for (int i = 0; i < this.sessions.size(); ++i) {
                        Contact session;
                        if ((session = (Contact) this.sessions.elementAt(i)).getStatus() == 2 && session.getNetwork().isAuthRequired()) {
                            this.app.getConnection().postMessage(session, status);
                        }
                    }
                }

                this.navigator.showScreen(Screen.CONTACTS, false);
            } else if (event.getType() == 9) {
                this.navigator.getComposer().setString("");
                this.navigator.showScreen(Screen.CONTACTS, false);
            }
        } else if (event.getSource() == this.navigator) {
            // handleCommand returns from the first branch whose type matches.
            this.handleCommand(event);
        } else if (event.getSource() instanceof PhotoItem) {
            // A PhotoItem reports a capture with the tag given to capture(): "tp_ok" comes from
            // CAPTURE_BUDDY_PICTURE and "imageok" from CAPTURE_PICTURE. Each tag shows a
            // confirmation with the captured Image as a non-focusable preview, and onAlertButton
            // acts on its buttons under the same name.
            this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
            if (event.getData().equals("tp_ok")) {
                PhotoItem camera = (PhotoItem) this.navigator.getPanel(Screen.BUDDY_CAMERA).getContent();
                // The size uses integer division, so 30000 bytes read as 29kB.
                AccountsNotice notice = new AccountsNotice("tp_ok", this.resources.getText("%TXT_T_HAPPYIMG%"), new StringBuffer().append(this.resources.getText("%TXT_SENDTHISIMG%")).append(" (").append(camera.getDataSize() / 1024).append("kB)").toString(), "camera", 6, this.app.getCommandHandler(), null);
                SnapshotImage snapshot;
                (snapshot = new SnapshotImage("snapshot", (Image) event.getPayload(), this)).setFocusable(false);
                snapshot.setAnchor(11);
                notice.add(snapshot);
                this.alerts.show(notice);
            } else if (event.getData().equals("imageok")) {
                AccountsNotice notice = new AccountsNotice("imageok", this.resources.getText("%TXT_T_HAPPYIMG%"), this.resources.getText("%TXT_M_HAPPYIMG%"), "camera", 1, this.app.getCommandHandler(), null);
                SnapshotImage snapshot;
                (snapshot = new SnapshotImage("snapshot", (Image) event.getPayload(), this)).setFocusable(false);
                snapshot.setAnchor(11);
                notice.add(snapshot);
                this.alerts.show(notice);
            }
        } else if (event.getSource() instanceof AppContext && event.getType() == 2) {
            // A focusable AppContext that raises type 2 takes the focus.
            if (event.getSource().isFocusable()) {
                this.navigator.setFocus(event.getSource());
            }
        } else if (event.getSource() instanceof CheckItem && event.getType() == 1) {
            // A changed check in the invite panel recomputes the soft keys.
            if (this.navigator.isInChatForm("invite_buddy")) {
                this.navigator.refreshSoftKeys();
            }
        } else if (event.getSource() instanceof SoundItem && event.getType() == 1) {
            if (event.getSource().isFocusable()) {
                this.navigator.setFocus(event.getSource());
            }
        } else if (event.getSource() instanceof AppContext) {
            // Type 1 in the add-buddy form refreshes the soft keys. A ChoiceField raising type 11
            // reaches onChoiceChanged only through this branch.
            if (event.getType() == 1 && this.navigator.isInChatForm("add_buddy")) {
                this.navigator.refreshSoftKeys();
            } else if (event.getSource() instanceof ChoiceField && event.getType() == 11) {
                this.onChoiceChanged(event);
            }
        } else if (event.getSource() instanceof ProgressListener && event.getSource().toString().equals("img_upload_pb")) {
            // Type 1 marks the end of the upload that sendPicture started, and type 2 only closes
            // the upload notice.
            if (event.getType() == 1) {
                // The notice data is the array {image, session} built in sendPicture. [0] and [1]
                // are passed to appendMessage for the chat that is currently open.
                this.navigator.appendMessage(this.navigator.getContactTree().getCurrentNode(), ((Object[]) ((AccountsNotice) event.getSource().getParent()).getData())[0], ((Object[]) ((AccountsNotice) event.getSource().getParent()).getData())[1]);
                this.alerts.dismiss("img_upload");
            } else if (event.getType() == 2) {
                this.alerts.dismiss("img_upload");
            }
        } else if (event.getSource() instanceof LifestreamEntry) {
            // A feed entry selected outside the details form is raised again as SHOW_FEED_ENTRY.
            // The entry goes in the fourth constructor argument, which that branch reads through
            // getPayload.
            if (event.getType() == 1 && !this.navigator.isInLifestreamForm("lifestream_details") && event.getData() != null && event.getData() instanceof FeedEntry) {
                this.handleEvent(new ComposeResult(this.navigator, ComposeResult.SHOW_FEED_ENTRY, null, event.getData()));
            }
        } else if (event.getSource() instanceof ConnectionLostEvent) {
            // Any event from a ConnectionLostEvent starts a reconnect.
            this.accounts.reconnect();
        } else if (event.getSource() == this.navigator.getContactsTree()) {
            // Type 32 activates the selected tree entry: a buddy opens a chat, a group node
            // expands and an ad item is activated. Type 33 only refreshes the soft keys.
            if (event.getType() == 32) {
                if (event.getData() instanceof ChatEntry) {
                    ChatEntry buddy = (ChatEntry) event.getData();
                    boolean open = true;
                    // An offline buddy's chat opens only if the session's network allows sign-in
                    // and offline messages are on in the settings. An online buddy's chat always
                    // opens.
                    if (buddy.getPresence() == Presence.OFFLINE) {
                        open = buddy.getContact().getNetwork().isSignInAllowed() && this.settings.allowsOfflineMessages();
                    }

                    if (open) {
                        this.openChat(buddy);
                    }
                } else if (event.getData() instanceof ItemNode) {
                    this.navigator.getContactsTree().expandSelected();
                } else if (event.getData() instanceof AdItem) {
                    ((AdItem) event.getData()).activate();
                }
            } else if (event.getType() == 33) {
                this.navigator.refreshSoftKeys();
            }
        } else if (event.getSource() instanceof ContactTree) {
            // Type 1 means a node was opened. Its unread mark is cleared. The lifestream node also
            // marks the lifestream read, and a chat node clears the unread mark of each of its
            // entries. Focus then goes to the node's last item, or to the node itself when it has
            // none.
            if (event.getType() == 1) {
                Conversation node;
                (node = (Conversation) event.getData()).setUnread(false);
                LifestreamNode lifestream;
                if ((lifestream = this.app.getLifestream()) != null && "lifestream".equals(node.getName())) {
                    lifestream.markRead();
                } else if (this.navigator.getContactTree() != null && node.getModel() instanceof ChatSession) {
                    Enumeration entries = node.getEntries().elements();
                    while (entries.hasMoreElements()) {
                        ((ChatEntry) entries.nextElement()).setUnread(false);
                    }
                }

                UiComponent focus;
                if ((focus = node.getLastItem()) == null) {
                    focus = node;
                }

                this.navigator.setFocus(focus);
            } else if (event.getType() == 2) {
                // Type 2 on the lifestream node switches to the lifestream panel. Other nodes are
                // ignored.
                if ("lifestream".equals(((Conversation) event.getData()).getName())) {
                    this.navigator.showPanel("lifestream", "lifestream_main", false);
                }
            }
        } else if (event.getSource() instanceof EmoticonSelect) {
            // Any event from the emoticon picker inserts its selected emoticon.
            this.handleEvent(new ComposeResult(this.navigator, ComposeResult.INSERT_EMOTICON, null));
        } else if (event.getSource() instanceof QuickText && event.getType() == 41) {
            // Type 41 stores an edited quick text at its own index, and only while the quick-text
            // form is shown.
            if (this.navigator.isInChatForm("quicktexts")) {
                QuickText quickText = (QuickText) event.getSource();
                this.settings.setQuickText(quickText.getIndex(), quickText.getText());
            }
        } else if (event.getSource() instanceof TextItem) {
            // An ExitPromoAlt with type 11 takes the focus. The type 1 checks below still apply to
            // it.
            if (event.getSource() instanceof ExitPromoAlt && event.getType() == 11) {
                this.navigator.setFocus(event.getSource());
            }

            // Type 1 is activation. The form shown, or else the item's name, picks the command,
            // and the first matching test wins.
            if (event.getType() == 1) {
                if (this.navigator.isInChatForm("quicktexts")) {
                    // Opened from settings, the quick text is edited in place. Opened anywhere
                    // else, it is sent.
                    if (this.navigator.getPreviousScreen() == Screen.SETTINGS) {
                        this.handleEvent(new ComposeResult(this.navigator, ComposeResult.EDIT_QUICKTEXT_ITEM, null));
                    } else {
                        this.handleEvent(new ComposeResult(this.navigator, ComposeResult.SEND_QUICKTEXT, null));
                    }
                } else if (this.navigator.isInChatForm("fileexplorer")) {
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.OPEN_FILE, null));
                } else if (event.getSource().toString().equals("about")) {
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.ABOUT, null));
                } else if (event.getSource().toString().equals("add_comment_button")) {
                    ((EmoticonSelect) this.navigator.getPanel("emoselect")).setNetwork(Network.fbConnect, null);
                    // The picker is set to Network.fbConnect with no target before the comment
                    // composer opens. Its emoticons then match that network, and a chosen one is
                    // appended to the composer. The button's data is the FeedEntry.
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.ADD_COMMENT, ((TextItem) event.getSource()).getData()));
                } else if (event.getSource().toString().equals("like_button")) {
                    // The like flag is flipped locally first, and the label and request follow the
                    // new state. An unliked entry becomes liked, the button reads %TXT_UNLIKE% and
                    // LIKE is sent.
                    TextItem button;
                    FeedEntry entry;
                    (entry = (FeedEntry) (button = (TextItem) event.getSource()).getData()).setLiked(!entry.isLiked());
                    button.setText(this.resources.getText(entry.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"));
                    this.handleEvent(new ComposeResult(this.navigator, entry.isLiked() ? ComposeResult.LIKE : ComposeResult.UNLIKE, entry));
                } else if (event.getSource().toString().equals("load_more_comments_button")) {
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.LOAD_MORE_COMMENTS, ((TextItem) event.getSource()).getData()));
                } else if (event.getSource().toString().equals("edit_quicktexts")) {
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.EDIT_QUICKTEXTS, null));
                } else if (event.getSource().toString().equals("login_btn")) {
                    ((CheckItem) this.navigator.getPanel(Screen.LOGIN).getContent().getItem("remember")).setChecked(true);
                    // The remember box is checked before the login screen opens.
                    this.navigator.showScreen(Screen.LOGIN, true);
                } else if (event.getSource().toString().startsWith("signbutton")) {
                    // The matching form is saved before signing in or out. Only saveNetworkAccount
                    // can return false, on invalid input, and then nothing more happens.
                    // savePresenceAccount always returns true.
                    boolean saved;
                    if (event.getSource().toString().equals("signbutton_net")) {
                        saved = this.saveNetworkAccount();
                    } else {
                        saved = this.savePresenceAccount();
                    }

                    if (!saved) {
                        return;
                    }

                    TextItem button;
                    Contact session;
                    if ((session = (Contact) (button = (TextItem) event.getSource()).getData()) != null) {
                        // The button label, which showAccountSettings sets, decides the direction:
                        // the sign-in text signs in and any other label signs out.
                        if (button.getText().equals(this.resources.getText("%TXT_SIGNIN%"))) {
                            this.signInAccount(session);
                        } else {
                            // Sessions whose network isFbConnectLocal are also removed by key
                            // before the logout.
                            if (session.getNetwork().isFbConnectLocal()) {
                                this.app.removeSessionByKey(session.getNetworkKey(), session.getUsername());
                            }

                            this.app.getConnection().logoutAccount(session);
                            this.accounts.signOut(session, true);
                        }
                    }

                    this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
                } else if (event.getSource().toString().equals("deletebutton_pres")) {
                    // This is routed through the app's command handler with the screen manager as
                    // source. It lands in handleCommand only if getScreenManager returns the same
                    // object as navigator, because handleEvent compares the source by identity.
                    this.app.getCommandHandler().handleEvent(new ComposeResult(this.app.getScreenManager(), ComposeResult.REMOVE_ACCOUNT, null));
                } else if (event.getSource() instanceof ImageMessage && !((ImageMessage) event.getSource()).isDownloaded() && this.navigator.getCurrentScreen() == Screen.CONTACTS && this.navigator.getContactTree().getCurrentNode().getModel() instanceof ChatSession && !this.alerts.isOpen()) {
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.DOWNLOAD_IMAGE, null));
                } else if (event.getSource() instanceof ExitPromoAlt && this.navigator.getCurrentScreen() == Screen.CONTACTS && this.navigator.getContactTree().getCurrentNode().getModel() instanceof ChatSession && !this.alerts.isOpen()) {
                    // Activating a trailing ExitPromoAlt in a chat opens the composer for the
                    // chat's buddy, and COMPOSE_MESSAGE copies that item's text into the composer
                    // as a draft.
                    ChatEntry buddy = ((ChatSession) this.navigator.getContactTree().getCurrentNode().getModel()).getBuddy();
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.COMPOSE_MESSAGE, buddy));
                } else if (event.getSource().toString().equals("post_lifestream_button")) {
                    ((EmoticonSelect) this.navigator.getPanel("emoselect")).setNetwork(Network.fbConnect, null);
                    this.navigator.getComposer().setMode(2);
                    this.navigator.showScreen(Screen.COMPOSE, true);
                } else if (event.getSource().toString().startsWith("provider_") && event.getSource().getData() instanceof Network) {
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.SELECT_PROVIDER, null, event.getSource().getData()));
                } else if (event.getSource().toString().equals("lgn_ntwk_btn")) {
                    // The button is disabled before the login starts, and nothing in this class
                    // enables it again.
                    event.getSource().setEnabled(false);
                    this.handleEvent(new ComposeResult(this.navigator, ComposeResult.LOGIN_NETWORK, null, event.getSource().getData()));
                } else if (event.getSource().toString().equals("promo_btn") && event.getSource() instanceof TextItem) {
                    Object promo;
                    // Promo buttons carry an Integer: 1 opens the add-account form with a provider
                    // preselected, 2 opens the lifestream settings and 3 opens the account list.
                    // Other values, and data that is not an Integer, do nothing.
                    if ((promo = ((TextItem) event.getSource()).getData()) instanceof Integer) {
                        switch (((Integer) promo).intValue()) {
                            case 1: {
                                ChoiceField provider;
                                // The first provider whose network isAuthRequired is selected, or
                                // index 0 when none is. With options A, B and C, where only B and
                                // C require auth, index 1 is selected.
                                int size = (provider = (ChoiceField) this.navigator.getSettingsPanel("addaccount_ea").getItem("provider")).getOptions().getItems().size();
                                int selected = 0;
                                for (int i = 0; i < size; ++i) {
                                    if (((Network) provider.getOptions().getItemData(i)).isAuthRequired()) {
                                        selected = i;
                                        break;
                                    }
                                }

                                provider.setSelectedIndex(selected);
                                provider.applySelection();
                                this.navigator.showSettingsPanel("settings_accounts", "addaccount_ea");
                                break;
                            }
                            case 2:
                                this.navigator.showSettingsPanel("settings_lifestreams", "settings_lifestreams_main");
                                break;
                            case 3:
                                this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } else if (event.getSource() instanceof ProfileForm) {
            // An event from a ProfileForm starts the choice of a picture source.
            this.pickPicture(event);
        } else if (event.getSource() instanceof ChatItem && event.getType() == ComposeResult.SEND_MESSAGE) {
            // The event is raised again with the navigator as source, so the SEND_MESSAGE branch
            // of handleCommand reads the chat input.
            this.handleEvent(new ComposeResult(this.navigator, ComposeResult.SEND_MESSAGE, event.getData()));
        }
    }

    /**
     * Receives the bytes and image of a chosen file. Null or empty bytes show a failure alert and
     * clear pendingPanel. Otherwise the notice is always named "fileimageok" and carries
     * {imageData, preview}. On OK, onAlertButton unpacks it and sends the picture to the chat or
     * sets it as the own picture.
     */
    public final void onImageSelected(byte[] data, Image image) {
        if (data != null && data.length != 0) {
            LockedValue imageData = new LockedValue(data);
            // The preview is scaled by Preferences.scaleImage, and a null image leaves it null.
            Image preview = image == null ? null : Preferences.scaleImage(image);
            AccountsNotice notice;
            // For a chat the text gives the size in whole kB, so 5000 bytes read 4kB. For the
            // profile the message says whether a preview could be made.
            if (this.pendingPanel instanceof ChatItem) {
                notice = new AccountsNotice("fileimageok", this.resources.getText("%TXT_T_HAPPYIMG_FILE%"), new StringBuffer().append(this.resources.getText("%TXT_SENDTHISIMG%")).append(" (").append(data.length / 1024).append("kB)").toString(), "camera", 1, this.app.getCommandHandler(), new Object[]{imageData, preview});
            } else {
                String message;
                if (preview == null) {
                    message = this.resources.getText("%TXT_M_NOHAPPYIMG%");
                } else {
                    message = this.resources.getText("%TXT_M_HAPPYIMG%");
                }

                notice = new AccountsNotice("fileimageok", this.resources.getText("%TXT_T_HAPPYIMG_FILE%"), message, "info", 1, this.app.getCommandHandler(), new Object[]{imageData, preview});
            }

            // The snapshot gets the preview, which is null when the file gave no image.
            SnapshotImage snapshot;
            (snapshot = new SnapshotImage("snapshot", preview, this)).setFocusable(false);
            snapshot.setAnchor(11);
            notice.add(snapshot);
                this.alerts.show(notice);
        } else {
            // pendingPanel is cleared here only. On success it stays until the notice is answered.
            this.alerts.show(new AccountsNotice("fileimagefail", this.resources.getText("%TXT_T_FILE_NOT_LOADED%"), this.resources.getText("%TXT_FILE_NOT_LOADED%"), "warning", 0, this, null));
            this.pendingPanel = null;
        }
    }

    /**
     * Rebuilds the file explorer from one folder and shows it. A folder with a parent gets its
     * path as title and a first "up" entry pointing at the parent. A root folder keeps the old
     * title and gets no up entry. Activating an entry raises OPEN_FILE through the TextItem branch
     * of handleEvent.
     */
    public final void showFolder(FileEntry folder) {
        FormScreen explorer;
        (explorer = (FormScreen) this.navigator.getPanel("fileexplorer")).removeAll();
        if (folder.getParent() != null) {
            explorer.setTitle(folder.getPath());
            this.addFileEntry("", folder.getParent(), explorer, true);
        }

        Enumeration children;
        // A null enumeration leaves only the up entry, if any.
        if ((children = folder.elements()) != null) {
            while (children.hasMoreElements()) {
                this.addFileEntry(null, (FileEntry) children.nextElement(), explorer, false);
            }
        }

        this.navigator.showPanel("contactstree", "fileexplorer", true);
    }

    /**
     * Each entry is a focusable TextItem named by the label or, when the label is null, by the
     * file name, and it keeps the FileEntry as data for OPEN_FILE. The up entry shows only its
     * icon tag. Other entries show an image or folder icon tag followed by the name.
     */
    private void addFileEntry(String label, FileEntry file, FormItem form, boolean parent) {
        String name = label == null ? file.getName() : label;
        TextItem item;
        (item = new TextItem(name, parent ? "`idir_up`" : new StringBuffer().append(file.isImage() ? "`ipic`  " : "`idir`  ").append(name).toString(), this)).setData(file);
        item.setFocusable(true);
        form.add(item);
    }

    /**
     * Sets the username title and default id for a network. Texts are looked up by keys built from
     * the upper-case network name, so a network named "xyz" uses "%TXT_IDNAME_XYZ%". A result
     * equal to its key counts as missing. A null network changes nothing.
     */
    private void setupSignInFields(Network network, FormItem form) {
        if (network != null) {
            String titleKey = new StringBuffer().append("%TXT_IDNAME_").append(network.toString().toUpperCase()).append("%").toString();
            String title;
            if ((title = this.resources.getText(titleKey)).equals(titleKey)) {
                // A missing title falls back to the email label for networks with standard
                // features, and to the default id label for all others.
                title = this.resources.getText(network.hasStandardFeatures() ? "%TXT_EMAIL%" : "%TXT_IDNAME_DEFAULT%");
            }

            String defaultKey = new StringBuffer().append("%TXT_DEFID_").append(network.toString().toUpperCase()).append("%").toString();
            String defaultId;
            if ((defaultId = this.resources.getText(defaultKey)).equals(defaultKey)) {
                // A missing default id becomes "".
                defaultId = "";
            }

            ((AppContext) form.getItem("username")).setTitle(title);
            // The default id replaces the username, except in the edit form when a username is
            // already entered there.
            if (!this.navigator.isInSettingsForm("edit_network") || ((AppContext) form.getItem("username")).getText().equals("")) {
                ((AppContext) form.getItem("username")).setText(defaultId);
            }
        }
    }

    /**
     * A SigninTask is started only when PhotoBrowser reports a file explorer, so otherwise the
     * call does nothing.
     */
    private void openFileBrowser() {
        if (PhotoBrowser.isFileExplorerAvailable()) {
            new SigninTask(this).start();
        }
    }

    /**
     * Reacts to a changed provider or session choice. It finds the network and updates the sign-in
     * fields. For a provider choice it also shows the login fields, and for a session choice it
     * refills the group list.
     */
    private void onChoiceChanged(ComposeResult event) {
        ChoiceField choice;
        if ((choice = (ChoiceField) event.getSource()).toString().equals("provider") || choice.toString().equals("buddysession")) {
            FormItem form = choice.getParent();
            Network network = null;
            if (choice.toString().equals("provider")) {
                // The provider label in the event data is matched against each network's protocol,
                // ignoring case, and the first network whose protocol appears in the label wins.
                // Labels built in showAccountSettings contain the protocol after the icon tag, so
                // they match their own network. With no match the network stays null and
                // setupSignInFields does nothing.
                Enumeration networks = Network.elements();
                while (networks.hasMoreElements()) {
                    Network candidate = (Network) networks.nextElement();
                    if (((String) event.getData()).toLowerCase().indexOf(candidate.getProtocol().toLowerCase()) != -1) {
                        network = candidate;
                        break;
                    }
                }
            } else {
                // For a session choice, the network of the selected session is used.
                network = ((Contact) choice.getOptions().getSelectedData()).getNetwork();
            }

            this.setupSignInFields(network, form);
            // In the edit form, any change of provider or session clears the password.
            if (this.navigator.isInSettingsForm("edit_network")) {
                ((AppContext) form.getItem("password")).setText("");
            }

            if (choice.toString().equals("provider")) {
                // The fields are shown only when a provider is selected, and the soft keys are
                // refreshed either way.
                if (choice.getOptions().getSelectedData() != null) {
                    FormItem parent;
                    (parent = choice.getParent()).getItem("password").setVisible(true);
                    parent.getItem("username").setVisible(true);
                    UiComponent signInButton;
                    if ((signInButton = parent.getItem("signinbtn")) != null) {
                        signInButton.setVisible(true);
                    }
                }

                this.navigator.refreshSoftKeys();
            }

            if (choice.toString().equals("buddysession")) {
                // The group list is rebuilt from the selected session's groups, with the first
                // group selected. With no groups the field is hidden, and ADD_BUDDY then sends an
                // empty group id.
                ChoiceField groups;
                (groups = (ChoiceField) this.navigator.getPanel("add_buddy").getItem("buddygroup")).getOptions().removeAll();
                Enumeration groupList = ((Contact) choice.getOptions().getSelectedData()).getGroups();
                while (groupList.hasMoreElements()) {
                    IdNamePair group = (IdNamePair) groupList.nextElement();
                    groups.getOptions().addItem(group.getName(), group);
                }

                if (groups.getOptions().getItems().size() > 0) {
                    groups.setSelectedIndex(0);
                    groups.setVisible(true);
                } else {
                    groups.setVisible(false);
                }
            }
        }
    }

    /**
     * Sends one chat message, tells the other side that typing stopped and focuses the last item
     * of the open chat. The typing-stop and the focus happen even when the text is empty after
     * conversion.
     */
    private void sendMessage(String text, String conversationId, Contact session, ChatEntry buddy) {
        String message = text;
        Network network;
        // A network with a handler converts the text first, so both the emptiness check and the
        // sent text use the converted form.
        if ((network = session.getNetwork()) != null && network.getHandler() != null) {
            message = network.getHandler().convert(message);
        }

        if (message.trim().length() > 0) {
            Conversation conversation = null;
            // The conversation is looked up by conversation id, then by buddy address, and created
            // only when both lookups fail. The message is then sent, appended locally and its chat
            // opened.
            if (conversationId != null) {
                conversation = this.navigator.findChatSession(session, conversationId);
            }

            if (conversation == null) {
                conversation = this.navigator.findChatSession(session, buddy.getAddress());
            }

            if (conversation == null) {
                conversation = this.navigator.addChatSession(buddy.getAddress(), buddy.getContact(), buddy.getDisplayName());
            }

            this.app.getConnection().sendRoomMessage((ChatSession) conversation.getModel(), message);
            this.navigator.appendMessage(conversation, message, session);
            this.navigator.getContactTree().open(conversation);
        }

        if (conversationId == null && buddy != null) {
            this.app.getConnection().sendTyping(buddy, false);
        } else {
            ChatSession chatSession;
            if ((chatSession = (ChatSession) this.navigator.findChatSession(session, conversationId).getModel()).getParticipants().size() < 2) {
                ChatEntry other;
                if ((other = chatSession.getBuddy()) != null) {
                    this.app.getConnection().sendTyping(other, false);
                }
            } else if (chatSession.getId() != null) {
                this.app.getConnection().sendRoomTyping(chatSession, false);
            }
        }

        this.navigator.setFocus(this.navigator.getContactTree().getCurrentNode().getLastItem());
    }

    private void openChat(ChatEntry buddy) {
        Conversation existing = null;
        Enumeration conversations = this.navigator.getSessions().elements();
        while (conversations.hasMoreElements()) {
            ChatSession chatSession;
            // Because && binds tighter than ||, a chat session matches in two ways. One is the same
            // session, no group id and a peer id equal to the buddy address. The other is exactly
            // one participant equal to that address, whatever the session. There is no break, so
            // the last match in the list wins.
            if ((chatSession = (ChatSession) conversations.nextElement()).getContact() == buddy.getContact() && chatSession.getId() == null && chatSession.getPeerId().equals(buddy.getAddress())
                    || chatSession.getParticipants().size() == 1 && ((String) chatSession.getParticipants().firstElement()).equals(buddy.getAddress())) {
                existing = chatSession.getConversation();
            }
        }

        // Reopening an existing chat closes the overlay and returns before the emoticon network is
        // set at the end.
        if (existing != null) {
            this.navigator.getContactTree().open(existing);
            this.alerts.hide(true);
            return;
        }

        // Without direct text input, and with no lifestream entry for the buddy, the composer
        // opens and typing-on is sent. Otherwise a chat node is created at once, given a null
        // first append, opened and focused. A feed entry for the buddy always takes this second
        // path.
        FeedEntry entry = this.settings.isLifestreamEnabled() ? MessengerApp.getInstance().getLifestream().findEntry(buddy) : null;
        if (!this.app.getSettings().isDirectTextInput() && entry == null) {
            this.navigator.getComposer().setTarget(buddy.getContact(), buddy, null);
            this.navigator.getComposer().setString("");
            this.navigator.showScreen(Screen.COMPOSE, true);
            this.app.getConnection().sendTyping(buddy, true);
        } else {
            Conversation conversation = this.navigator.addChatSession(buddy.getAddress(), buddy.getContact(), buddy.getDisplayName());
            this.navigator.appendMessage(conversation, null, buddy.getContact());
            this.navigator.getContactTree().open(conversation);
            this.navigator.setFocus(conversation);
        }

        ((EmoticonSelect) this.navigator.getPanel("emoselect")).setNetwork(buddy.getContact().getNetwork(), null);
    }

    /**
     * Handles the commands raised by the navigator, or raised again here with the navigator as
     * source. Each branch tests one or more type constants, does its work and returns, so at most
     * one branch runs. A type that matches none is ignored.
     */
    private void handleCommand(ComposeResult event) {
        int type = event.getType();
        if (type == ComposeResult.SHOW_INFO) {
            this.navigator.showScreen(Screen.INFO, true);
            return;
        }

        if (type == ComposeResult.SHOW_NOTICE) {
            this.navigator.showScreen(Screen.NOTICE, true);
            return;
        }

        // The soft-key screens of the first start: the left key is learned, then the right one;
        // after that the start goes on as MessengerApp goes on when the keys were known.
        if (type == ComposeResult.LEFT) {
            this.navigator.showScreen(Screen.SCREEN_RIGHT_KEY, true);
            return;
        }

        if (type == ComposeResult.RIGHT) {
            ExpansionUtil.showStartScreen();
            this.app.startConnecting();
            return;
        }

        if (type == ComposeResult.REPORT_DEVICE) {
            // The version sent is the MIDlet-Version property, a dash and the build value, for
            // example "2.1.0-345". Together with the device and screen size it forms the language
            // updater's query before the connection test starts.
            String build = this.resources.getValue("build");
            String version = new StringBuffer().append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version")).append("-").append(build).toString();
            String device = this.resources.getValue("device");
            String width = Integer.toString(this.app.getSettings().getScreenWidth());
            String height = Integer.toString(this.app.getSettings().getScreenHeight());
            this.app.getLanguageUpdater().setQuery(device, version, width, height);
            this.navigator.showScreen(Screen.CONNECTION_TEST, true);
            this.app.startConnecting();
            return;
        }

        // The chat input is activated only when the open node is a ChatItem.
        if (type == ComposeResult.SHOW_CHAT_INPUT) {
            Conversation current;
            if ((current = this.navigator.getContactTree().getCurrentNode()) instanceof ChatItem) {
                ((ChatItem) current).getControls().activate();
            }
            return;
        }

        // The focused TextItem's FileEntry decides the action. An image goes back to the waiting
        // panel and loads its thumbnails, and a folder is loaded in its place. Any other focus
        // does nothing.
        if (type == ComposeResult.OPEN_FILE) {
            UiComponent focused;
            FileEntry file;
            if ((focused = this.navigator.getFocusedItem()) != null && focused instanceof TextItem && (file = (FileEntry) ((TextItem) focused).getData()) != null) {
                if (file.isImage()) {
                    this.returnToPanel();
                    PhotoBrowser.getInstance().loadThumbnailsAsync(file);
                    return;
                }

                PhotoBrowser.getInstance().loadDirectoryAsync(file);
            }
            return;
        }

        // TAKE_PHOTO and PICK_FILE hide the overlay before the camera or the file browser opens.
        if (type == ComposeResult.TAKE_PHOTO) {
            this.alerts.hide(true);
            this.showCamera(event);
            return;
        }

        if (type == ComposeResult.PICK_FILE) {
            this.alerts.hide(true);
            this.openFileBrowser();
            return;
        }

        // returnToPanel runs before pendingPanel is cleared, because it reads pendingPanel to
        // choose between the chat and the settings panel.
        if (type == ComposeResult.CANCEL_FILE) {
            this.returnToPanel();
            this.pendingPanel = null;
            return;
        }

        if (type == ComposeResult.FOLDER_UP) {
            FileEntry folder;
            // Going up needs a current folder that reports canGoUp. Otherwise nothing happens.
            if ((folder = PhotoBrowser.getInstance().getCurrentDir()) != null && folder.canGoUp()) {
                PhotoBrowser.getInstance().loadDirectoryAsync(folder.getParent());
            }
            return;
        }

        if (type == ComposeResult.REFRESH) {
            PhotoBrowser.getInstance().loadDirectoryAsync(PhotoBrowser.getInstance().getCurrentDir());
            return;
        }

        if (type == ComposeResult.CANCEL_CAMERA) {
            ((PhotoItem) this.navigator.getPanel(Screen.CAMERA).getContent()).stop();
            this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
            return;
        }

        // The tags passed to capture come back as event data in the PhotoItem branch of
        // handleEvent and decide which confirmation is shown.
        if (type == ComposeResult.CAPTURE_PICTURE) {
            ((PhotoItem) this.navigator.getPanel(Screen.CAMERA).getContent()).capture("imageok");
            return;
        }

        if (type == ComposeResult.CANCEL_BUDDY_CAMERA) {
            ((PhotoItem) this.navigator.getPanel(Screen.BUDDY_CAMERA).getContent()).stop();
            this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
            return;
        }

        if (type == ComposeResult.CAPTURE_BUDDY_PICTURE) {
            ((PhotoItem) this.navigator.getPanel(Screen.BUDDY_CAMERA).getContent()).capture("tp_ok");
            return;
        }

        // Shows either the update offer, answered under "updatemessage", or the notice that no
        // update exists.
        if (type == ComposeResult.CHECK_UPDATE) {
            this.alerts.hide(true);
            if (this.app.isUpdateAvailable()) {
                this.alerts.show(new AccountsNotice("updatemessage", this.resources.getText("%TXT_UPDT_T%"), this.resources.getText("%TXT_UPDTAV%"), "info", 2, this, null));
                return;
            }

            this.alerts.show(new AccountsNotice("noupdate", this.resources.getText("%TXT_UPDT_T%"), this.resources.getText("%TXT_NUPDTAV%"), "info", 0, this, null));
            return;
        }

        if (type == ComposeResult.RETRY_REQUESTS) {
            this.replayRequests();
            return;
        }

        // Sign-in and sign-out act on the session selected in the account manager. With none
        // selected, only the soft keys are refreshed.
        if (type == ComposeResult.SIGN_IN_SELECTED) {
            this.alerts.hide(true);
            Contact session;
            if ((session = this.navigator.getAccountManager().getSelectedSession()) != null) {
                this.signInAccount(session);
            }

            this.navigator.refreshSoftKeys();
            return;
        }

        if (type == ComposeResult.SIGN_OUT_SELECTED) {
            this.alerts.hide(true);
            Contact session;
            if ((session = this.navigator.getAccountManager().getSelectedSession()) != null) {
                if (session.getNetwork().isFbConnectLocal()) {
                    this.app.removeSessionByKey(session.getNetworkKey(), session.getUsername());
                }

                this.app.getConnection().logoutAccount(session);
                this.accounts.signOut(session, true);
            }

            this.navigator.refreshSoftKeys();
            return;
        }

        // Drops the pending session, returns to the account list and resets the add form. The
        // username becomes empty with state 2, the password empty, and the first provider is
        // applied.
        if (type == ComposeResult.CANCEL_ADD_ACCOUNT) {
            this.navigator.getAccountManager().setPendingSession(null);
            this.alerts.hide(true);
            this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
            this.navigator.getSettingsPanel("settings_accounts_main").invalidate();
            AppContext username;
            (username = (AppContext) this.navigator.getSettingsPanel("addaccount_ea").getItem("username")).setText("");
            username.setState(2);
            ((AppContext) this.navigator.getSettingsPanel("addaccount_ea").getItem("password")).setText("");
            ChoiceField provider;
            (provider = (ChoiceField) this.navigator.getSettingsPanel("addaccount_ea").getItem("provider")).setSelectedIndex(0);
            provider.applySelection();
            return;
        }

        // Data that is a Network preselects that provider. A pending session with a username, as
        // set by the fbConnectRequired answer, fills the username field.
        if (type == ComposeResult.ADD_ACCOUNT) {
            this.alerts.hide(true);
            this.navigator.showSettingsPanel("settings_accounts", "addaccount_ea");
            ChoiceField provider = (ChoiceField) this.navigator.getSettingsPanel("addaccount_ea").getItem("provider");
            if (event.getData() instanceof Network) {
                provider.selectData(event.getData());
                provider.applySelection();
            }

            Contact pending;
            if ((pending = this.navigator.getAccountManager().getPendingSession()) != null && pending.getUsername() != null) {
                ((AppContext) this.navigator.getSettingsPanel("addaccount_ea").getItem("username")).setText(pending.getUsername());
            }

            this.navigator.setFocus(provider);
            this.navigator.showSettingsPanel("settings_accounts", "addaccount_ea");
            return;
        }

        // Asks for confirmation first. The session travels as notice data, and the
        // "remove_account" answer removes it on OK.
        if (type == ComposeResult.REMOVE_ACCOUNT) {
            this.alerts.hide(true);
            Contact session;
            if ((session = this.navigator.getAccountManager().getSelectedSession()) != null) {
                String label = session.getDisplayName();
                String message = new StringBuffer().append(this.resources.getText("%TXT_SURETOREMOVE%")).append("\n").append(label).toString();
                this.alerts.show(new AccountsNotice("remove_account", this.resources.getText("%TXT_T_SURETOREMOVE%"), message, "warning", 1, this, session));
            }
            return;
        }

        // A pending session from an earlier attempt is deactivated, removed and its login request
        // dropped before the new session is built.
        if (type == ComposeResult.CONFIRM_ADD_ACCOUNT) {
            this.alerts.hide(true);
            Contact pending;
            if ((pending = this.navigator.getAccountManager().getPendingSession()) != null) {
                pending.setActive(false);
                this.app.removeSession(pending);
                this.app.getConnection().removeLoginRequest(pending);
                this.navigator.getAccountManager().setPendingSession(null);
            }

            FormItem form;
            AppContext usernameField;
            String username = (usernameField = (AppContext) (form = this.navigator.getSettingsPanel("addaccount_ea")).getItem("username")).getText().trim();
            AppContext passwordField;
            String password = (passwordField = (AppContext) form.getItem("password")).getText().trim();
            ChoiceField provider;
            // The network comes from the selected index through Network.getEnabled, so the
            // provider options must list networks in that same order.
            Network network = Network.getEnabled((provider = (ChoiceField) form.getItem("provider")).getOptions().getSelectedIndex());
            Contact session;
            (session = new Contact(network, username)).setPassword(password);
            int error;
            // Code 3 reports an existing account and code 1 an invalid email, and both mark the
            // username field with state 1. Any other non-zero code reports missing details. The
            // key is wrapped into a text key such as "%TXT_M_ACC_EXISTS%".
            if ((error = MessengerApp.validateSession(session)) != 0) {
                String key;
                if (error == 3) {
                    key = "M_ACC_EXISTS";
                    usernameField.setState(1);
                } else if (error == 1) {
                    key = "INVALID_EMAIL";
                    usernameField.setState(1);
                } else {
                    key = "M_NOTALLDETAILS";
                }

                this.alerts.show(new AccountsNotice("details", this.resources.getText("%TXT_T_NOTADDNW%"), this.resources.getText(new StringBuffer().append("%TXT_").append(key).append("%").toString()), "warning", 0, this, null));
            } else {
                // On success the form is reset, the login request is queued and the progress view
                // appears. onAccountConnected, onAccountCancelled or onAccountFailed later replace
                // that view.
                usernameField.setState(0);
                usernameField.setText("");
                passwordField.setText("");
                provider.setSelectedIndex(0);
                provider.applySelection();
                this.app.getConnection().addLoginRequest(session, this.app.getCurrentAccount());
                this.showAddAccountResult(session, true);
            }
            return;
        }

        if (type == ComposeResult.MINIMIZE) {
            Tracker.getInstance().track("minimize");
            this.alerts.hide(true);
            // In MIDP, setCurrent(null) asks for the MIDlet to be moved to the background rather
            // than ended.
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null);
            return;
        }

        if (type == ComposeResult.EXIT) {
            this.alerts.hide(true);
            // While a survey URL is set, exiting asks about the survey and the "surveyexit" answer
            // handles it. The banner notice is then not shown.
            if (this.app.getSurveyUrl() != null) {
                String message = new StringBuffer().append(this.resources.getText("%TXT_SURVEYSIGNOUT%")).append(" '").append(this.app.getSurveyName()).append("'. ").append(this.resources.getText("%TXT_PARTICIPATE%")).toString();
                this.alerts.show(new AccountsNotice("surveyexit", this.resources.getText("%TXT_T_SURETOSIGNOUT%"), message, "warning", 1, this, null));
                return;
            }

            BannerImage banner = this.app.getBanners().getBanner(1);
            // A banner becomes the notice data, which onAlertButton opens on BANNER_BUTTON. Banner
            // type IMAGE adds an ExitPromo and type TEXT a BannerPromo. Other types add nothing.
            AccountsNotice notice = new AccountsNotice("exit", this.resources.getText("%TXT_T_SURETOSIGNOUT%"), this.resources.getText("%TXT_SURETOSIGNOUT%"), "warning", banner == null ? 1 : 8, this, banner);
            if (banner != null) {
                if (banner.getType() == BannerImage.IMAGE) {
                    ExitPromo promo;
                    (promo = new ExitPromo(banner)).setWidth(notice.getWidth());
                    notice.add(promo);
                } else if (banner.getType() == BannerImage.TEXT) {
                    BannerPromo promo;
                    (promo = new BannerPromo(banner)).setWidth(notice.getWidth());
                    notice.add(promo);
                }
            }

            this.alerts.show(notice);
            return;
        }

        if (type == ComposeResult.TERMINATE) {
            this.alerts.hide(true);
            this.alerts.show(new AccountsNotice("terminate", this.resources.getText("%TXT_T_SURETOSIGNOUT%"), this.resources.getText("%TXT_SURETOSIGNOUT%"), "warning", 1, this, null));
            return;
        }

        if (type == ComposeResult.OPEN_MENU) {
            this.navigator.openMenu();
            return;
        }

        if (type == ComposeResult.CLOSE_OVERLAY) {
            this.alerts.hide(false);
            return;
        }

        // Every notice button lands here, and onAlertButton uses the name of the notice shown,
        // together with the button, to pick the action.
        if (type == ComposeResult.OK || type == ComposeResult.DECLINE || type == ComposeResult.ACCEPT || type == ComposeResult.CANCEL || type == ComposeResult.RETRY || type == ComposeResult.CLOSE || type == ComposeResult.BANNER_BUTTON) {
            this.onAlertButton(event);
            return;
        }

        if (type == ComposeResult.EDIT_ACCOUNT) {
            this.showAccountSettings(event);
            return;
        }

        if (type == ComposeResult.OPEN_CHAT) {
            this.alerts.hide(true);
            this.openChat((ChatEntry) event.getPayload());
            return;
        }

        // Opens the composer for the current chat. The target id is the group id or, without one,
        // the peer id. A trailing ExitPromoAlt gives the draft text, otherwise the draft is "".
        // Typing-on then goes to the room when there are two or more participants and an id, and
        // otherwise to the buddy.
        if (type == ComposeResult.COMPOSE_MESSAGE) {
            Conversation conversation;
            ChatSession chatSession = (ChatSession) (conversation = this.navigator.getContactTree().getCurrentNode()).getModel();
            ChatEntry buddy = null;
            if (event.getData() instanceof ChatEntry) {
                buddy = (ChatEntry) event.getData();
            }

            String id = chatSession.getId() == null ? chatSession.getPeerId() : chatSession.getId();
            this.navigator.getComposer().setTarget(chatSession.getContact(), buddy, id);
            UiComponent last;
            String draft = (last = (UiComponent) conversation.getItems().lastElement()) instanceof ExitPromoAlt ? ((ExitPromoAlt) last).getText() : "";
            this.navigator.getComposer().setString(draft);
            ((EmoticonSelect) this.navigator.getPanel("emoselect")).setNetwork(chatSession.getContact().getNetwork(), null);
            this.navigator.showScreen(Screen.COMPOSE, true);
            if (chatSession.getParticipants().size() >= 2) {
                if (chatSession.getId() != null) {
                    this.app.getConnection().sendRoomTyping(chatSession, true);
                }
                return;
            }

            ChatEntry other;
            if ((other = chatSession.getBuddy()) != null) {
                this.app.getConnection().sendTyping(other, true);
            }
            return;
        }

        if (type == ComposeResult.OPEN_GENERAL_SETTINGS) {
            this.navigator.loadSettingsForm();
            this.navigator.showSettingsPanel("settings_general", "settings_general_main");
            return;
        }

        if (type == ComposeResult.EXPAND_GROUP) {
            this.navigator.getContactsTree().expandSelected();
            return;
        }

        // With a target conversation, which SHOW_EMOTICONS sets, closing the picker returns to
        // that chat. Without one it returns to the composer.
        if (type == ComposeResult.CLOSE_EMOTICONS) {
            Conversation target;
            if ((target = ((EmoticonSelect) this.navigator.getFocusedItem()).getTarget()) != null) {
                this.navigator.showPanel("contactstree", "contactstree_main", false);
                ((ContactTree) this.navigator.getPanel(Screen.CONTACTS).getContent()).open(target);
                return;
            }

            this.navigator.showPanel("contactstree", "contactstree_main", false);
            this.navigator.showScreen(Screen.COMPOSE, true);
            return;
        }

        // With no target the emoticon is appended to the composer. With a target, a ChatItem with
        // direct text input gets it in its input field. Otherwise it is sent at once as its own
        // message through type 4, using the target that SHOW_EMOTICONS set on the composer.
        if (type == ComposeResult.INSERT_EMOTICON) {
            String emoticon = ((EmoticonSelect) this.navigator.getFocusedItem()).getSelectedEmoticon();
            Conversation target;
            if ((target = ((EmoticonSelect) this.navigator.getFocusedItem()).getTarget()) == null) {
                this.navigator.getComposer().appendText(emoticon);
                this.navigator.showPanel("contactstree", "contactstree_main", false);
                this.navigator.showScreen(Screen.COMPOSE, true);
            } else {
                this.navigator.showPanel("contactstree", "contactstree_main", false);
                ((ContactTree) this.navigator.getPanel(Screen.CONTACTS).getContent()).open(target);
                if (!(target instanceof ChatItem) || !this.app.getSettings().isDirectTextInput()) {
                    this.handleEvent(new ComposeResult(null, 4, emoticon));
                    return;
                }

                ((ChatItem) target).getControls().insertText(emoticon);
                this.navigator.showScreen(Screen.CONTACTS, false);
                this.navigator.setFocus(target.getLastItem());
            }
            return;
        }

        // Inside settings, Back returns to the general settings panel instead of the previous
        // screen.
        if (type == ComposeResult.BACK) {
            if (this.navigator.getCurrentScreen() == Screen.SETTINGS) {
                this.navigator.showSettingsPanel("settings_general", "settings_general_main");
                return;
            }

            this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
            return;
        }

        // Copies each general setting from the form into the store and applies those with side
        // effects. Storing and the screen rebuild come only at the end.
        if (type == ComposeResult.SAVE_SETTINGS) {
            FormItem general = this.navigator.getSettingsPanel("settings_general_main");
            ContactsTree contacts = this.navigator.getContactsTree();
            boolean hideOffline = ((CheckItem) general.getItem("hideoffline")).isChecked();
            int sortBy = ((ChoiceField) general.getItem("sortby")).getOptions().getSelectedIndex();
            int showBy = ((ChoiceField) general.getItem("showby")).getOptions().getSelectedIndex();
            this.settings.setContactOrder(sortBy, showBy, hideOffline);
            int color;
            // The color scheme is written to the store and to the resources only when it changed.
            if ((color = ((ChoiceField) general.getItem("customColor")).getOptions().getSelectedIndex()) != this.settings.getColorScheme()) {
                this.settings.setColorScheme(color);
                this.resources.setColorScheme(color);
            }

            if (contacts != null) {
                contacts.applySorting(sortBy, showBy, hideOffline, true);
                this.navigator.getPanel(Screen.CONTACTS).setFocusItem(contacts);
            }

            boolean directInput = ((CheckItem) general.getItem("directTextInput")).isChecked();
            if (this.settings.isDirectTextInput() && !directInput) {
                // chats without any messages are closed when direct text input is turned off
                Vector empty = new Vector(this.navigator.getSessions().size());
                Enumeration conversations = this.navigator.getSessions().elements();
                while (conversations.hasMoreElements()) {
                    ChatSession chatSession;
                    Conversation conversation;
                    if ((conversation = (chatSession = (ChatSession) conversations.nextElement()).getConversation()) instanceof ChatItem && ((ChatItem) conversation).getItems().isEmpty()) {
                        empty.addElement(chatSession);
                    }
                }

                // Empty chats are collected first and removed in a second loop, because removing
                // elements from a Vector while enumerating it skips elements.
                for (int i = 0; i < empty.size(); ++i) {
                    ChatSession chatSession = (ChatSession) empty.elementAt(i);
                    this.navigator.getSessions().removeElement(chatSession);
                    this.navigator.getContactTree().close(chatSession.getConversation());
                }
            }

            this.settings.setDirectTextInput(directInput);
            this.settings.setVolume(((SoundItem) general.getItem("sound")).getVolume());
            // The stored volume is scaled by 100 / 10, so level 7 becomes 100 * 7 / 10 = 70.
            Device.getInstance().setVolume(100 * this.settings.getVolume() / 10);
            boolean vibration;
            // Without vibration hardware the setting is forced off, whatever the box shows. It is
            // stored, applied and tracked only when it differs from the stored value.
            if (!Device.getInstance().hasVibration()) {
                vibration = false;
            } else {
                vibration = ((CheckItem) general.getItem("vibra")).isChecked();
            }

            if (this.settings.isVibration() != vibration) {
                this.settings.setVibration(vibration);
                Device.getInstance().setVibration(vibration);
                Tracker.getInstance().track(vibration ? "vibon" : "viboff");
            }

            boolean showPictures;
            if (!SettingsStore.isPictureSupported()) {
                showPictures = false;
            } else {
                showPictures = ((CheckItem) general.getItem("showdp")).isChecked();
            }

            // Turning pictures off clears the avatar caches, and turning them on leaves the caches
            // as they are.
            if (this.settings.isShowPictures() != showPictures) {
                this.settings.setShowPictures(showPictures);
                if (!showPictures) {
                    this.app.getAvatarCache().clearCaches();
                }
            }

            boolean blockSpim = ((CheckItem) general.getItem("blockSpimMsgs")).isChecked();
            this.settings.setIgnoreUnknown(blockSpim);
            boolean recentChats = ((CheckItem) general.getItem("showrecentchats")).isChecked();
            boolean wasRecentChats = this.settings.isShowRecentChats();
            this.settings.setShowRecentChats(recentChats);
            // A change of the recent chats option rebuilds the screen right away. The screen is
            // rebuilt again further down in every case.
            if (wasRecentChats != recentChats) {
                this.app.reinitScreen();
            }

            boolean showTips = ((CheckItem) general.getItem("showdyk")).isChecked();
            if (this.settings.isShowTips() != showTips) {
                this.settings.setShowTips(showTips);
                Tracker.getInstance().track(showTips ? "showdyk" : "hidedyk");
            }

            FormItem account = this.navigator.getSettingsPanel("settings_ea_main");
            // Status and nickname are saved before reinitScreen and saveSettings run.
            this.saveStatus(account);
            this.saveNickname(account);
            this.app.reinitScreen();
            this.settings.saveSettings();
            if (this.settings.isLifestreamEnabled()) {
                LifestreamManager.getInstance().saveChanges();
            }

            this.navigator.showContacts();
            return;
        }

        // Adds a buddy to the session chosen in the form. An id the network rejects shows an alert
        // and leaves the form open.
        if (type == ComposeResult.ADD_BUDDY) {
            AppContext usernameField = (AppContext) this.navigator.getPanel("add_buddy").getItem("username");
            Contact session = (Contact) ((ChoiceField) this.navigator.getPanel("add_buddy").getItem("buddysession")).getOptions().getSelectedData();
            String buddyId = usernameField.getText();
            if (!session.getNetwork().isValidId(buddyId)) {
                this.alerts.show(new AccountsNotice("invalidbuddy", this.resources.getText("%TXT_T_NOTADDBUDDY%"), this.resources.getText("%TXT_INVALIDENTRY%"), "warning", 0, this, null));
                return;
            }

            int domainStart;
            if (session.getNetwork() == Network.yahoo && (domainStart = buddyId.indexOf("@yahoo.")) > 0) {
                buddyId = buddyId.substring(0, domainStart);
            }

            ChoiceField groups = (ChoiceField) this.navigator.getPanel("add_buddy").getItem("buddygroup");
            String groupId = "";
            IdNamePair group;
            // A hidden group field, or a selected group whose id is "", both send groupId "" to
            // addContactRequest.
            if (groups.isVisible() && !(group = (IdNamePair) groups.getOptions().getSelectedData()).getId().equals("")) {
                groupId = group.getId();
            }

            this.app.getConnection().addContactRequest(session, buddyId, groupId);
            this.navigator.showPanel("contactstree", "contactstree_main", true);
            return;
        }

        if (type == ComposeResult.CANCEL_ADD_BUDDY) {
            this.navigator.showPanel("contactstree", "contactstree_main", true);
            return;
        }

        // Send and close share this block. From settings it only goes back. From a chat the text
        // goes to that chat, and from the composer it is appended there. Closing also makes the
        // texts read-only again and never delivers the text.
        if (type == ComposeResult.SEND_QUICKTEXT || type == ComposeResult.CLOSE_QUICKTEXTS) {
            boolean closing = type == ComposeResult.CLOSE_QUICKTEXTS;
            if (closing) {
                this.setQuickTextsEditable(false);
            } else {
                Tracker.getInstance().track("qtext");
            }

            // The focused quick text is read before any navigation, since the steps below change
            // the focus.
            String text = ((TextItem) this.navigator.getFocusedItem()).getText();
            if (this.navigator.getPreviousScreen() == Screen.SETTINGS) {
                this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
                return;
            }

            // When not coming from the composer, the chat in returnPanel is reopened. A ChatItem
            // with direct input gets the text in its input and nothing is sent. Otherwise the text
            // is sent as a message through type 4.
            if (this.navigator.getPreviousScreen() != Screen.COMPOSE) {
                this.navigator.showPanel("contactstree", "contactstree_main", false);
                if (this.returnPanel != null) {
                    this.navigator.getContactTree().open(this.returnPanel);
                    if (this.returnPanel instanceof ChatItem && this.app.getSettings().isDirectTextInput()) {
                        if (!closing) {
                            ((ChatItem) this.returnPanel).getControls().insertText(text);
                        }

                        this.navigator.getContactTree().open(this.returnPanel);
                        this.navigator.showScreen(Screen.CONTACTS, false);
                        this.navigator.setFocus(this.returnPanel.getLastItem());
                        return;
                    }
                }

                if (!closing) {
                    this.handleEvent(new ComposeResult(null, 4, text));
                }
                return;
            }

            // Coming from the composer, the chat is reopened under it, and the text is appended to
            // the composer before it shows again.
            this.navigator.showPanel("contactstree", "contactstree_main", false);
            if (this.returnPanel != null) {
                this.navigator.getContactTree().open(this.returnPanel);
            }

            if (!closing) {
                this.navigator.getComposer().appendText(text);
            }

            this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
            return;
        }

        if (type == ComposeResult.EDIT_QUICKTEXT_ITEM) {
            ((QuickText) this.navigator.getFocusedItem()).startEditing();
            return;
        }

        // The profile is filled first, and the open chat is kept in returnPanel for CLOSE_PROFILE.
        if (type == ComposeResult.SHOW_PROFILE) {
            this.showProfile((ChatEntry) event.getPayload(), event);
            this.returnPanel = this.navigator.getContactTree().getCurrentNode();
            this.navigator.showPanel("contactstree", "profile", true);
            Tracker.getInstance().track("viewprofile");
            return;
        }

        if (type == ComposeResult.CHANGE_PICTURE) {
            this.pickPicture(event);
            return;
        }

        // The shown picture is cleared before the panel closes, and the chat in returnPanel is
        // reopened.
        if (type == ComposeResult.CLOSE_PROFILE) {
            ((ProfileForm) this.navigator.getPanel("profile").getItem("picture")).setPicture(null);
            this.navigator.showPanel("contactstree", "contactstree_main", true);
            this.navigator.getContactTree().open(this.returnPanel);
            return;
        }

        // The composer target is set with no buddy, and the picker gets this chat as its target,
        // so INSERT_EMOTICON and CLOSE_EMOTICONS return to this chat.
        if (type == ComposeResult.SHOW_EMOTICONS) {
            ChatSession chatSession;
            String id = (chatSession = (ChatSession) this.navigator.getContactTree().getCurrentNode().getModel()).getId() == null ? chatSession.getPeerId() : chatSession.getId();
            this.navigator.getComposer().setTarget(chatSession.getContact(), null, id);
            this.alerts.hide(false);
            ((EmoticonSelect) this.navigator.getPanel("emoselect")).setNetwork(chatSession.getContact().getNetwork(), chatSession.getConversation());
            this.navigator.showPanel("contactstree", "emoselect", true);
            return;
        }

        // returnPanel is set so that sending or closing the quick texts returns to this chat.
        if (type == ComposeResult.SHOW_QUICKTEXTS) {
            ChatSession chatSession;
            String id = (chatSession = (ChatSession) this.navigator.getContactTree().getCurrentNode().getModel()).getId() == null ? chatSession.getPeerId() : chatSession.getId();
            this.navigator.getComposer().setTarget(chatSession.getContact(), null, id);
            this.alerts.hide(false);
            this.returnPanel = this.navigator.getContactTree().getCurrentNode();
            this.navigator.showPanel("contactstree", "quicktexts", true);
            return;
        }

        // A nudge is sent, and a local note about it is appended to the open chat.
        if (type == ComposeResult.SEND_NUDGE) {
            this.alerts.hide(false);
            ChatSession chatSession = (ChatSession) this.navigator.getContactTree().getCurrentNode().getModel();
            this.app.getConnection().buzzRequest(chatSession);
            this.navigator.appendMessage(this.navigator.getContactTree().getCurrentNode(), new StringBuffer().append("`c808080`").append(this.resources.getText("%TXT_YOUSENTNUDGE%")).toString(), null);
            this.navigator.refreshSoftKeys();
            return;
        }

        // Closing a chat deactivates its input and clears the buddy's unread mark. It tells the
        // server when needed, drops the session from the navigator's list and closes the node.
        if (type == ComposeResult.CLOSE_CHAT) {
            this.alerts.hide(false);
            Conversation conversation;
            ChatSession chatSession = (ChatSession) (conversation = this.navigator.getContactTree().getCurrentNode()).getModel();
            if (conversation instanceof ChatItem) {
                ChatItem chat;
                if ((chat = (ChatItem) conversation).isInputActive()) {
                    chat.setInputActive(false);
                }

                if (chat.isUnread()) {
                    chatSession.getBuddy().setUnread(false);
                }
            }

            // leaveRoom goes to the server only for networks that report chat close, or for group
            // chats with an id.
            if (chatSession.getContact().getNetwork().isMsnAccount() || chatSession.getId() != null) {
                this.app.getConnection().leaveRoom(chatSession);
            }

            this.navigator.getSessions().removeElement(chatSession);
            this.navigator.getContactTree().close(this.navigator.getContactTree().getCurrentNode());
            return;
        }

        if (type == ComposeResult.SHOW_ADD_BUDDY) {
            this.showAddBuddy(event);
            return;
        }

        // The buddy travels as notice data, and the "delete" answer deletes it on OK.
        if (type == ComposeResult.DELETE_BUDDY) {
            this.alerts.hide(false);
            ChatEntry buddy = (ChatEntry) event.getPayload();
            AccountsNotice notice = new AccountsNotice("delete", this.resources.getText("%TXT_T_SURETODELETE%"), new StringBuffer().append(this.resources.getText("%TXT_SURETODELETE%")).append("\n").append(buddy.getAddress()).toString(), "warning", 1, this, buddy);
            this.alerts.show(notice);
            return;
        }

        // The blocked flag is flipped locally, and then the block request is sent with that buddy.
        if (type == ComposeResult.TOGGLE_BLOCK) {
            this.alerts.hide(false);
            ChatEntry buddy;
            (buddy = (ChatEntry) event.getPayload()).setBlocked(!buddy.isBlocked());
            this.app.getConnection().blockContactRequest(buddy);
            this.navigator.refreshSoftKeys();
            return;
        }

        if (type == ComposeResult.SHOW_INVITE) {
            this.showInvitePanel();
            return;
        }

        // When returnPanel is the contacts root, the main panel is shown. Otherwise that chat is
        // reopened.
        if (type == ComposeResult.CANCEL_INVITE) {
            if (!this.returnPanel.toString().equals("contactstree")) {
                this.navigator.showPanel("contactstree", "contactstree_main", false);
                this.navigator.getContactTree().open(this.returnPanel);
                return;
            }

            this.navigator.showPanel("contactstree", "contactstree_main", true);
            return;
        }

        // After the invites are sent, the chat in returnPanel is reopened.
        if (type == ComposeResult.SEND_INVITE) {
            this.sendInvites();
            this.navigator.showPanel("contactstree", "contactstree_main", false);
            this.navigator.getContactTree().open(this.returnPanel);
            return;
        }

        // Replaces the chat's message list with its participant list, whose first item is the text
        // built here.
        if (type == ComposeResult.SHOW_PARTICIPANTS) {
            this.alerts.hide(false);
            Conversation conversation;
            ChatSession chatSession;
            ScrollBarItem list = (ScrollBarItem) (chatSession = (ChatSession) (conversation = this.navigator.getContactTree().getCurrentNode()).getModel()).getParticipantItems().firstElement();
            // Integer.toString(0, 16) is "0", so the tag before the header reads c0. Each
            // participant is listed by display name when the contact list knows the address, else
            // by the address, one per line.
            StringBuffer buffer = new StringBuffer(new StringBuffer().append("`c").append(Integer.toString(0, 16)).append("`").append(this.resources.getText("%TXT_PARTICIPANTS%")).append("\n\n").toString());
            Enumeration participants = chatSession.getParticipants().elements();
            while (participants.hasMoreElements()) {
                String address = (String) participants.nextElement();
                ChatEntry buddy = this.app.getContactList().findItem(address, chatSession.getContact());
                buffer.append(buddy == null ? address : buddy.getDisplayName());
                buffer.append('\n');
            }

            list.setText(buffer.toString());
            // The controls switch into participant mode here, and HIDE_PARTICIPANTS restores the
            // messages and switches them back.
            conversation.setItems(chatSession.getParticipantItems());
            ChatControls controls;
            if ((controls = ((ChatItem) conversation).getControls()) != null) {
                controls.setParticipantsMode(true);
            }

            this.navigator.getContactTree().layout();
            this.navigator.setFocus(list);
            conversation.scrollPos = 0;
            return;
        }

        if (type == ComposeResult.HIDE_PARTICIPANTS) {
            Conversation conversation;
            Vector messages = ((ChatSession) (conversation = this.navigator.getContactTree().getCurrentNode()).getModel()).getMessages();
            conversation.setItems(messages);
            ChatControls controls;
            if ((controls = ((ChatItem) conversation).getControls()) != null) {
                controls.setParticipantsMode(false);
            }

            this.navigator.getContactTree().layout();
            this.navigator.setFocus(conversation.getLastItem());
            return;
        }

        if (type == ComposeResult.ABOUT) {
            if (this.navigator.getCurrentScreen() == Screen.SETTINGS) {
                this.navigator.showSettingsPanel("settings_general", "aboutpanel");
                return;
            }

            ScrollBarItem text = (ScrollBarItem) this.navigator.getPanel(Screen.ABOUT).getContent().getItem("text");
            this.navigator.getPanel(Screen.ABOUT).setFocusItem(text);
            this.navigator.getPanel(Screen.ABOUT).getContent().layout();
            this.navigator.showScreen(Screen.ABOUT, true);
            return;
        }

        if (type == ComposeResult.INVITE_BY_SMS) {
            this.showSmsInvite(event);
            Tracker.getInstance().track("smsinvite");
            return;
        }

        if (type == ComposeResult.START_CONNECTION_TEST) {
            this.app.startConnecting();
            this.navigator.showScreen(Screen.CONNECTION_TEST, true);
            return;
        }

        // A failed connection test stops the app, the language updater and the connection, and
        // drops the connection before the failure notice shows.
        if (type == ComposeResult.CONNECTION_TEST_FAILED) {
            this.app.stop();
            this.app.getLanguageUpdater().abort();
            Login connection;
            if ((connection = this.app.getConnection()) != null) {
                connection.stop(true);
            }

            this.app.setConnection(null);
            AccountsNotice notice = new AccountsNotice("connTestFailed", this.resources.getText("%TXT_CT_FAILED1%"), this.resources.getText("%TXT_CT_FAILED2%"), "warning", 5, this, null);
            this.alerts.show(notice);
            return;
        }

        if (type == ComposeResult.SHOW_LANGUAGES) {
            this.accounts.fillLanguages();
            this.navigator.showScreen(Screen.LANGUAGE, true);
            return;
        }

        // The chosen label is shown for confirmation. The "confirmlanguage" answer later loads the
        // file at the same index, so the options and getFileNames must stay parallel.
        if (type == ComposeResult.CHANGE_LANGUAGE) {
            ChoiceField languages;
            TextItem selected = (TextItem) (languages = (ChoiceField) this.navigator.getPanel(Screen.LANGUAGE).getContent().getItem("language")).getOptions().getItems().elementAt(languages.getOptions().getSelectedIndex());
            AccountsNotice notice = new AccountsNotice("confirmlanguage", this.resources.getText("%TXT_SURE%"), selected.getText(), "question", 2, this, null);
            this.alerts.show(notice);
            return;
        }

        if (type == ComposeResult.CANCEL_LANGUAGE) {
            this.app.getLanguageUpdater().abort();
            this.navigator.showScreen(Screen.LANGUAGE, true);
            return;
        }

        // If platformRequest throws, the exception is swallowed and the app does not exit.
        if (type == ComposeResult.OPEN_MOBILE_SITE) {
            this.alerts.hide(false);
            try {
                AppMIDlet.getInstance().platformRequest("http://m.messenger.example");
                this.app.requestExit();
            } catch (Exception e) {
            }
            return;
        }

        if (type == ComposeResult.GO_OFFLINE) {
            this.navigator.setDisconnected(false);
            this.app.getConnection().setSuspended(false);
            this.accounts.logOff();
            return;
        }

        // Signs out and removes each session, then logs out the master connection and returns to
        // login.
        if (type == ComposeResult.SIGN_OUT_ALL) {
            this.navigator.setDisconnected(false);
            // The loop always takes the first element, so it ends only once removeSession has
            // emptied the shared Vector.
            while (!this.sessions.isEmpty()) {
                Contact session = (Contact) this.sessions.firstElement();
                this.accounts.signOut(session, false);
                this.app.removeSession(session);
            }

            Login connection;
            if ((connection = this.app.getConnection()) != null) {
                connection.logoutMaster();
                connection.stop(false);
                this.app.setConnection(null);
            }

            this.navigator.clearFocus(null);
            this.navigator.showScreen(Screen.LOGIN, true);
            return;
        }

        // A survey may be offered before signing in. Nothing is offered when the count is below 0,
        // the state is not 0, or no time was ever stored.
        if (type == ComposeResult.LOGIN) {
            UserAccount account = this.app.getCurrentAccount();
            SettingsStore appSettings = this.app.getSettings();
            int surveyMode = 0;
            long lastSurvey = appSettings.getSurveyTime();
            int surveyCount = appSettings.getSurveyCount();
            int surveyState = appSettings.getSurveyState();
            if (surveyCount > -1 && surveyState == 0 && lastSurvey > 0L) {
                long now = System.currentTimeMillis();
                // the survey is offered again after two days the first time and after one day later on
                if (surveyCount == 0 && now - lastSurvey > 172800000L || surveyCount > 0 && now - lastSurvey > 86400000L) {
                    // Counts below 10 choose mode 1 and advance both time and count: count 0 with
                    // the last survey three days ago gives mode 1 and count 1. From 10 on, mode 2
                    // is chosen and neither value moves, so each later login more than a day after
                    // the stored time shows mode 2 while the state stays 0.
                    surveyMode = surveyCount < 10 ? 1 : 2;
                    if (surveyCount < 10) {
                        appSettings.setSurveyTime(now);
                        ++surveyCount;
                        appSettings.setSurveyCount((byte) surveyCount);
                    }
                }
            }

            // The mode is stored on the survey form as "age_gender" and the three fields are reset
            // before it shows. Sign-in then waits for SUBMIT_SURVEY or SKIP_SURVEY.
            if (surveyMode != 0) {
                FormItem survey;
                (survey = this.navigator.getPanel(Screen.SURVEY).getContent()).setProperty("age_gender", new Integer(surveyMode));
                ((GenderField) survey.getItem("gender")).setState(0);
                ((AppContext) survey.getItem("age")).setState(0);
                ((StarRatingItem) survey.getItem("ratings")).setState(0);
                this.navigator.showScreen(Screen.SURVEY, true);
                return;
            }

            this.beginSignIn(account);
            return;
        }

        if (type == ComposeResult.CANCEL_EA_LOGIN) {
            this.resetEaLogin();
            return;
        }

        // The banner link opens only while the contacts tree has focus.
        if (type == ComposeResult.OPEN_BANNER) {
            if (this.navigator.getFocusedItem() instanceof ContactsTree) {
                BannerCache.openBannerLink(this.app.getBanners().getBanner(0));
            }
            return;
        }

        if (type == ComposeResult.CANCEL_EDIT_ACCOUNT) {
            this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
            return;
        }

        if (type == ComposeResult.CANCEL_EDIT_RALNEREX) {
            this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
            return;
        }

        // A failed save keeps the edit form open with its fields marked.
        if (type == ComposeResult.SAVE_RALNEREX_ACCOUNT) {
            if (this.saveRalnerexAccount()) {
                this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
                return;
            }

            this.navigator.showSettingsPanel("settings_accounts", "edit_ralnerex");
            return;
        }

        // savePresenceAccount always returns true, so the account list always follows.
        if (type == ComposeResult.SAVE_PRESENCE_ACCOUNT) {
            this.savePresenceAccount();
            this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
            return;
        }

        if (type == ComposeResult.SAVE_NETWORK_ACCOUNT) {
            if (this.saveNetworkAccount()) {
                this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
            }
            return;
        }

        if (type == ComposeResult.CLOSE_NOT_SUPPORTED) {
            this.navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
            return;
        }

        // The pack URL comes from the picker's pack name. The picker stays in downloading mode
        // until type 31 or 32 in handleEvent ends it.
        if (type == ComposeResult.DOWNLOAD_EMOTICONS) {
            ((EmoticonSelect) this.navigator.getPanel("emoselect")).setDownloading(true);
            this.navigator.showPanel("contactstree", "emoselect", true);
            this.alerts.show(new Notification("emo_dl_started", this.resources.getText("%TXT_DOWNLOADING_EMO%"), "info", this, null, this.alerts));
            String url = RecordCache.getPackUrl(((EmoticonSelect) this.navigator.getPanel("emoselect")).getPackName());
            this.app.getEmoticonLoader().download(this, url);
            return;
        }

        if (type == ComposeResult.CANCEL_EMOTICON_DOWNLOAD) {
            this.navigator.showPanel("contactstree", "emoselect", true);
            return;
        }

        // From settings the quick texts open editable and returnPanel is cleared. From a chat,
        // that chat is kept to return to.
        if (type == ComposeResult.EDIT_QUICKTEXTS) {
            if (this.navigator.getCurrentScreen() == Screen.SETTINGS) {
                this.returnPanel = null;
                this.setQuickTextsEditable(true);
            } else {
                this.returnPanel = this.navigator.getContactTree().getCurrentNode();
            }

            this.navigator.showPanel("contactstree", "quicktexts", true);
            return;
        }

        if (type == ComposeResult.DOWNLOAD_IMAGE) {
            ((ImageMessage) this.navigator.getFocusedItem()).download();
            this.navigator.refreshSoftKeys();
            return;
        }

        if (type == ComposeResult.SMS_OFFLINE_BUDDY) {
            this.showSmsInvite(event);
            Tracker.getInstance().track("smsoffline");
            return;
        }

        if (type == ComposeResult.CANCEL_SMS) {
            this.navigator.showPanel("contactstree", "contactstree_main", true);
            return;
        }

        if (type == ComposeResult.SEND_SMS) {
            this.sendSms();
            return;
        }

        // Data equal to INVITE_BY_SMS, which sendSms sets when the invite hint is present, picks
        // the invite wording for both success and failure.
        if (type == ComposeResult.SMS_SENT) {
            Object data;
            String message;
            if ((data = event.getData()) != null && data instanceof Integer && ((Integer) data).intValue() == ComposeResult.INVITE_BY_SMS) {
                message = this.resources.getText("%TXT_SMSSUCCESS%");
            } else {
                message = this.resources.getText("%TXT_SEND_SMS_SUCCESS%");
            }

            this.alerts.show(new Notification("smsok", message, "info", this, null, this.alerts));
            return;
        }

        if (type == ComposeResult.SMS_FAILED) {
            Object data;
            String message;
            if ((data = event.getData()) != null && data instanceof Integer && ((Integer) data).intValue() == ComposeResult.INVITE_BY_SMS) {
                message = this.resources.getText("%TXT_SMSFAILED%");
            } else {
                message = this.resources.getText("%TXT_SEND_SMS_FAIL%");
            }

            this.alerts.show(new AccountsNotice("smsfailed", this.resources.getText("%TXT_ALERT%"), message, "warning", 0, this, null));
            return;
        }

        // The chat input is read only with direct text input on a ChatItem, and it is emptied and
        // deactivated before sending. The id passed is the group id or, without one, the peer id.
        if (type == ComposeResult.SEND_MESSAGE) {
            boolean directInput = this.app.getSettings().isDirectTextInput();
            Conversation conversation = this.navigator.getContactTree().getCurrentNode();
            ChatSession chatSession = null;
            String text = null;
            if (directInput && conversation instanceof ChatItem) {
                ChatItem chat;
                text = (chat = (ChatItem) conversation).getControls().getText();
                chatSession = (ChatSession) conversation.getModel();
                chat.getControls().setText("");
                chat.setInputActive(false);
            }

            this.sendMessage(text, chatSession.getId() == null ? chatSession.getPeerId() : chatSession.getId(), chatSession.getContact(), chatSession.getBuddy());
            return;
        }

        if (type == ComposeResult.CLOSE_SETTINGS) {
            this.navigator.showContacts();
            return;
        }

        if (type == ComposeResult.HELP) {
            this.navigator.showScreen(Screen.HELP, true);
            return;
        }

        if (type == ComposeResult.BACK_TO_CONTACTS) {
            this.navigator.showPanel("contactstree", "contactstree_main", true);
            return;
        }

        if (type == ComposeResult.SHOW_FEED_ENTRY) {
            if (event.getPayload() != null && event.getPayload() instanceof FeedEntry) {
                Conversation chat = this.navigator.getContactTree().getCurrentNode() instanceof ChatItem ? this.navigator.getContactTree().getCurrentNode() : null;
                this.app.getLifestream().showEntry((FeedEntry) event.getPayload(), chat);
            }
            return;
        }

        // The stored return node is read and cleared. With none, the lifestream panel shows.
        // Otherwise that node reopens and the overlay hides.
        if (type == ComposeResult.CLOSE_FEED_ENTRY) {
            Conversation previous = this.app.getLifestream().getReturnNode();
            this.app.getLifestream().setReturnNode(null);
            if (previous == null) {
                this.navigator.showPanel("lifestream", "lifestream_main", true);
                return;
            }

            this.navigator.getContactTree().open(previous);
            this.alerts.hide(true);
            return;
        }

        // The composer opens in reply mode for the entry. Type 6 in handleEvent posts the comment
        // and type 7 cancels it.
        if (type == ComposeResult.ADD_COMMENT) {
            if (event.getData() instanceof FeedEntry) {
                FeedEntry entry;
                if ((entry = (FeedEntry) event.getData()) != null) {
                    this.navigator.getComposer().setReplyMode(entry);
                    this.navigator.showScreen(Screen.COMPOSE, true);
                }
            }
            return;
        }

        if (type == ComposeResult.LOAD_MORE_COMMENTS) {
            this.app.getLifestream().showAllComments();
            return;
        }

        // LIKE and UNLIKE share this block, and no request is sent for an entry without a session.
        if (type == ComposeResult.LIKE || type == ComposeResult.UNLIKE) {
            boolean like = type == ComposeResult.LIKE;
            FeedEntry entry;
            if (event.getData() instanceof FeedEntry && (entry = (FeedEntry) event.getData()) != null && entry.getSession() != null) {
                this.app.getConnection().like(entry.getSession(), entry.getId(), like);
            }
            return;
        }

        // The setup flag that runSetup stored as "true" or "false" is read back here. It decides
        // whether the setup items show on the login form.
        if (type == ComposeResult.SELECT_PROVIDER) {
            this.alerts.hide(true);
            this.showNetworkLogin("true".equals(this.navigator.getPanel(Screen.SETUP).getContent().getProperty("setup_in_progress")), (Network) event.getPayload());
            return;
        }

        // A new session is built from the network that showNetworkLogin stored on the form and
        // from the typed name and password. It is then opened while the connecting screen shows.
        if (type == ComposeResult.LOGIN_NETWORK) {
            this.alerts.hide(true);
            FormItem form;
            Network network = (Network) (form = this.navigator.getPanel(Screen.NETWORK_LOGIN).getContent()).getProperty("provider");
            String username = ((AppContext) form.getItem("username")).getText();
            String password = ((AppContext) form.getItem("password")).getText();
            Contact session;
            (session = new Contact(network, username)).setPassword(password);
            this.app.openSession(session);
            this.navigator.showScreen(Screen.CONNECTING, false);
            this.navigator.refreshSoftKeys();
            return;
        }

        if (type == ComposeResult.RUN_SETUP) {
            this.runSetup("true".equals(this.navigator.getPanel(Screen.SETUP).getContent().getProperty("setup_in_progress")));
            return;
        }

        // Each validator sets its field's state. The answers are stored and sign-in begins only
        // when all three fields are in state 2. Otherwise the survey stays open.
        if (type == ComposeResult.SUBMIT_SURVEY) {
            FormItem survey;
            GenderField gender;
            ExpansionUtil.validateGender(gender = (GenderField) (survey = this.navigator.getPanel(Screen.SURVEY).getContent()).getItem("gender"));
            AppContext age;
            ExpansionUtil.validateAge(age = (AppContext) survey.getItem("age"));
            StarRatingItem rating;
            ExpansionUtil.validateRating(rating = (StarRatingItem) survey.getItem("ratings"));
            if (gender.getState() == 2 && age.getState() == 2 && rating.getState() == 2) {
                String genderValue = gender.getValue();
                String ageText = age.getText();
                SettingsStore appSettings;
                (appSettings = this.app.getSettings()).setTargetAge(Integer.parseInt(ageText));
                appSettings.setTargetGender(genderValue);
                appSettings.setRating(rating.getStarCount());
                this.beginSignIn(this.app.getCurrentAccount());
            }
            return;
        }

        if (type == ComposeResult.SKIP_SURVEY) {
            this.beginSignIn(this.app.getCurrentAccount());
            return;
        }

        // Forgets the current account and the stored login, then starts setup outside in-progress
        // mode.
        if (type == ComposeResult.LOGOUT_ACCOUNT) {
            this.app.setCurrentAccount(null);
            this.settings.setLoginStored(false);
            this.runSetup(false);
            return;
        }

        if (type == ComposeResult.RESTART) {
            this.restart(false, true);
        }
    }

    /**
     * Saves the edit_network form for the session that showAccountSettings stored on the provider
     * field. It returns false only on invalid input, after marking the field and showing an alert.
     * The cases are tested in order: a new network, a new name ignoring case, a new password, and
     * a changed auto sign-in flag. If none holds, nothing is sent.
     */
    private boolean saveNetworkAccount() {
        FormItem form;
        ChoiceField provider = (ChoiceField) (form = this.navigator.getSettingsPanel("edit_network")).getItem("provider");
        String username = ((AppContext) form.getItem("username")).getText();
        String password = ((AppContext) form.getItem("password")).getText();
        boolean autoSignIn = ((CheckItem) form.getItem("autosignin")).isChecked();
        Contact session = (Contact) provider.getData();
        Network network;
        // showAccountSettings fills the provider options in Network.elements() order, and here the
        // selected index is turned back with Network.getEnabled. Both orders must agree, or the
        // wrong network is picked.
        if ((network = Network.getEnabled(provider.getOptions().getSelectedIndex())) != session.getNetwork()) {
            Contact replacement;
            (replacement = new Contact(network, username)).setPassword(password);
            int error;
            if ((error = MessengerApp.validateSession(replacement)) != 0) {
                String key;
                if (error == 1) {
                    key = "INVALID_EMAIL";
                    ((AppContext) form.getItem("username")).setState(1);
                } else {
                    key = "M_NOTALLDETAILS";
                }

                this.alerts.show(new AccountsNotice("details", this.resources.getText("%TXT_INVALIDENTRY%"), this.resources.getText(new StringBuffer().append("%TXT_").append(key).append("%").toString()), "warning", 0, this, null));
                return false;
            }

            ((AppContext) form.getItem("username")).setState(0);
            this.app.getConnection().removeLoginRequest(session);
            this.app.getConnection().addLoginRequest(replacement, this.app.getCurrentAccount());
            provider.setData(replacement);
        } else if (!username.toLowerCase().equals(session.getUsername().toLowerCase())) {
            if (!session.getNetwork().isValidId(username)) {
                ((AppContext) form.getItem("username")).setState(1);
                this.alerts.show(new AccountsNotice("invalidentry", this.resources.getText("%TXT_INVALIDENTRY%"), this.resources.getText("%TXT_INVALID_EMAIL%"), "warning", 0, this, null));
                return false;
            }

            ((AppContext) form.getItem("username")).setState(2);
            session.setAutoSignIn(autoSignIn);
            // "********" is the placeholder that showAccountSettings puts in the field. It and ""
            // both mean no new password, and the stored password is then set to "".
            if (!password.equals("") && !password.equals("********")) {
                session.setPassword(password);
            } else {
                session.setPassword("");
            }

            // updateLoginRequest receives the new name as an argument while the session still holds the
            // old one. session.setUsername only runs after the call.
            this.app.getConnection().updateLoginRequest(session, this.app.getCurrentAccount(), username);
            session.setUsername(username);
            this.navigator.getAccountManager().updateAccount(session);
        } else if (!password.equals("") && !password.equals("********")) {
            session.setAutoSignIn(autoSignIn);
            session.setPassword(password);
            this.app.getConnection().updateLoginRequest(session, this.app.getCurrentAccount(), null);
        } else if (autoSignIn != session.isAutoSignIn()) {
            session.setAutoSignIn(autoSignIn);
            session.setPassword("");
            this.app.getConnection().updateLoginRequest(session, this.app.getCurrentAccount(), null);
        }

        return true;
    }

    /**
     * Saves the edit_presence form and always returns true. The session is the one
     * showAccountSettings stored on the username item. For status other than 3 and 0, only the
     * auto sign-in flag can change. Otherwise a new password or a changed flag is sent, with ""
     * and the placeholder meaning no new password.
     */
    private boolean savePresenceAccount() {
        FormItem form;
        boolean autoSignIn = ((CheckItem) (form = this.navigator.getSettingsPanel("edit_presence")).getItem("autosignin")).isChecked();
        Contact session;
        if ((session = (Contact) ((TextItem) form.getItem("username")).getData()).getStatus() != 3 && session.getStatus() != 0) {
            if (autoSignIn != session.isAutoSignIn()) {
                session.setAutoSignIn(autoSignIn);
                this.app.getConnection().updateLoginRequest(session, this.app.getCurrentAccount(), null);
            }
        } else {
            String password;
            if (!(password = ((AppContext) form.getItem("password")).getText()).equals("") && !password.equals("********")) {
                session.setAutoSignIn(autoSignIn);
                session.setPassword(password);
                this.app.getConnection().updateLoginRequest(session, this.app.getCurrentAccount(), null);
            } else if (autoSignIn != session.isAutoSignIn()) {
                session.setAutoSignIn(autoSignIn);
                session.setPassword("");
                this.app.getConnection().updateLoginRequest(session, this.app.getCurrentAccount(), null);
            }
        }

        return true;
    }

    /**
     * Starts the main sign-in. The pending actions are replaced by a network-support request and,
     * with tips on, a tip request, and UpdateTask is set to run after loading. A Timer fires
     * TimeoutTask after 90000 ms, that is 90 seconds, and is handed to the app.
     */
    private void beginSignIn(UserAccount account) {
        Vector requests;
        (requests = this.app.getPendingActions()).removeAllElements();
        this.app.prepareConnection();
        UpdateTask task = new UpdateTask(this, account);
        this.app.setAfterLoad(task);
        requests.addElement(this.app.getConnection().networkSupportRequest());
        // With tips on, a tip is asked for to show while connecting.
        if (this.settings.isShowTips()) {
            requests.addElement(this.app.getConnection().dykRequest());
        }
        this.navigator.showScreen(Screen.CONNECTING, true);
        Timer timer;
        (timer = new Timer()).schedule(new TimeoutTask(this), 90000L);
        this.app.setTimer(timer);
    }

    /**
     * The status is set to 1 right after the request, so refreshSoftKeys already sees the new
     * state.
     */
    private void signInAccount(Contact session) {
        this.app.getConnection().loginNetworkRequest(session, this.app.getCurrentAccount().getPresence());
        session.setStatus(1);
        this.navigator.refreshSoftKeys();
    }

    /**
     * Only QuickText items change, and other items in the panel are skipped.
     */
    private void setQuickTextsEditable(boolean editable) {
        Vector items = this.navigator.getPanel("quicktexts").getItems();
        for (int i = 0; i < items.size(); ++i) {
            if (items.elementAt(i) instanceof QuickText) {
                ((QuickText) items.elementAt(i)).setEditable(editable);
            }
        }
    }

    /**
     * Sets up the SMS form in one of two modes. INVITE_BY_SMS adds the hint item and a fixed,
     * read-only text. Other types remove the hint and let the user write the text. The hint's
     * presence later tells sendSms which mode was used.
     */
    private void showSmsInvite(ComposeResult event) {
        FormScreen form;
        TextItem title = (form = (FormScreen) this.navigator.getPanel("send_sms")).getTitleItem();
        AppContext number;
        (number = (AppContext) form.getItem("phonenumber")).setText("");
        AppContext message = (AppContext) form.getItem("textmessage");
        ((TextItem) form.getItem("sms_warning")).setColor(6710886);
        UiComponent instructions = form.getItem("invite_friend_instructions");
        // The hint is inserted at position 1 only if it is absent, so opening the form repeatedly
        // adds it once.
        if (event.getType() == ComposeResult.INVITE_BY_SMS) {
            if (instructions == null) {
                TextItem hint;
                (hint = new TextItem("invite_friend_instructions", this.resources.getText("%TXT_SMSINSTRUCTION%"), this.app.getCommandHandler())).setFocusable(true);
                form.insert(hint, 1);
            }

            number.setTitle(this.resources.getText("%TXT_SMSNONUMBER%"));
            title.setText(this.resources.getText("%TXT_SMSAFRIEND%"));
            message.setTitle(this.resources.getText("%TXT_SMS_CONTENT%"));
            message.setText(new StringBuffer().append(this.resources.getText("%TXT_SMSTEXT%")).append("\"").toString());
            message.setEditable(false);
        } else {
            if (instructions != null) {
                form.remove(instructions);
            }

            number.setTitle(this.resources.getText("%TXT_PHONE_NUMBER%"));
            title.setText(this.resources.getText("%TXT_SEND_TEXT_MESSAGE%"));
            message.setTitle(this.resources.getText("%TXT_MESSAGE%"));
            message.setText(this.resources.getText("%TXT_SEND_SMS_TXTMESSAGE%"));
            message.setEditable(true);
        }

        this.navigator.showPanel("contactstree", "send_sms", true);
    }

    /**
     * Opens the edit form for the event's account. A UserAccount gets the own-account form. A
     * Contact, or else the selected session, gets the not-supported, presence or network form.
     * Nothing opens when there is no session.
     */
    private void showAccountSettings(ComposeResult event) {
        if (event.getData() instanceof UserAccount) {
            UserAccount account = (UserAccount) event.getData();
            FormItem form;
            ((TextItem) (form = this.navigator.getSettingsPanel("edit_ralnerex")).getItem("username")).setText(new StringBuffer().append("`istatus_normal_ralnerex` ").append(account.getUsername()).toString());
            ((TextItem) form.getItem("username")).setStyle(1);
            // The form shows the account as it is, so a save that changes one value keeps the others.
            ((AppContext) form.getItem("email")).setText(account.getEmail() == null ? "" : account.getEmail());
            ((AppContext) form.getItem("password")).setText(account.getPassword());
            ((AppContext) form.getItem("password2")).setText(account.getPassword());
            ((CheckItem) form.getItem("newsletter")).setChecked(account.isNewsletter());
            this.navigator.showSettingsPanel("settings_accounts", "edit_ralnerex");
            return;
        }

        Contact session = null;
        if (event.getData() instanceof Contact) {
            session = (Contact) event.getData();
        }

        if (session == null) {
            session = this.navigator.getAccountManager().getSelectedSession();
        }

        if (session == null) {
            return;
        }

        // More than one entry from getValidSessions(true) counts as multiple sessions. Without
        // that, an enabled session gets no form.
        boolean multipleSessions = MessengerApp.getInstance().getValidSessions(true).size() > 1;
        if (!multipleSessions && session.isEnabled()) {
            return;
        }

        // Network.facebook sessions get the not-supported panel instead of an edit form.
        if (session.getNetwork() == Network.facebook) {
            FormItem form;
            ((TextItem) (form = this.navigator.getSettingsPanel("nw_not_sup")).getItem("username")).setText(session.getUsername());
            ((TextItem) form.getItem("username")).setIcon(new ImageSpec(new StringBuffer().append(session.getNetwork().getProtocol()).append("_grey").toString(), 1));
            ScrollBarItem scroll = (ScrollBarItem) form.getItem("scroll");
            String text;
            int index;
            // The placeholder in the text is "{0}" or "(0)". Both are three characters long, so
            // index + 3 skips it: "X {0} Y" with service "Z" becomes "X Z Y". Without a
            // placeholder the text is kept whole.
            if ((index = (text = this.resources.getText("%TXT_NW_NOT_SUP%")).indexOf("{0}")) == -1) {
                index = text.indexOf("(0)");
            }

            if (index != -1) {
                text = new StringBuffer().append(text.substring(0, index)).append(session.getServiceName()).append(text.substring(index + 3)).toString();
            }

            scroll.setText(new StringBuffer().append("\n\n`cfa5800`").append(text).append("\n\n`c282828`").append(this.resources.getText("%TXT_NW_SUP%")).append(" ").append(Network.getEnabledNames()).toString());
            this.navigator.showSettingsPanel("settings_accounts", "nw_not_sup");
            return;
        }

        // Sessions with a status other than 3 and 0, valid sessions, and fbConnect sessions use the
        // presence panel. All others get the editable network form below.
        if (session.getStatus() != 3 && session.getStatus() != 0 || session.isValid() || session.getNetwork().equals(Network.fbConnect)) {
            FormItem form;
            ((TextItem) (form = this.navigator.getSettingsPanel("edit_presence")).getItem("username")).setText(Network.formatMessageTag(session));
            ((TextItem) form.getItem("username")).setStyle(1);
            ((AppContext) form.getItem("password")).setText("********");
            ((CheckItem) form.getItem("autosignin")).setChecked(session.isAutoSignIn());
            ((TextItem) form.getItem("signbutton_pres")).setData(session);
            ((TextItem) form.getItem("deletebutton_pres")).setData(session);
            AppContext password = (AppContext) form.getItem("password");
            // For those statuses the button becomes sign-out and the password is hidden. Otherwise
            // it is sign-in, with a password field except on fbConnect.
            if (session.getStatus() != 3 && session.getStatus() != 0) {
                password.setVisible(false);
                ((TextItem) form.getItem("signbutton_pres")).setText(this.resources.getText("%TXT_SIGNOUT%"));
            } else {
                password.setVisible(!session.getNetwork().equals(Network.fbConnect));
                ((TextItem) form.getItem("signbutton_pres")).setText(this.resources.getText("%TXT_SIGNIN%"));
            }

            ((TextItem) form.getItem("username")).setData(session);
            this.navigator.showSettingsPanel("settings_accounts", "edit_presence");
            this.navigator.getSettingsPanel("settings_accounts_main").invalidate();
            return;
        }

        // The editable network form lists each network in Network.elements() order with the
        // session's own network selected. It shows the username with state 0 and the password
        // placeholder.
        FormItem form;
        ChoiceField provider;
        (provider = (ChoiceField) (form = this.navigator.getSettingsPanel("edit_network")).getItem("provider")).setData(session);
        provider.getOptions().removeAll();
        ((TextItem) form.getItem("signbutton_net")).setData(session);
        ((TextItem) form.getItem("signbutton_net")).setText(this.resources.getText("%TXT_SIGNIN%"));
        // Options are added in Network.elements() order, which saveNetworkAccount relies on when
        // it maps the index back with Network.getEnabled.
        Enumeration networks = Network.elements();
        while (networks.hasMoreElements()) {
            Network network = (Network) networks.nextElement();
            String label = new StringBuffer().append("`i").append(network.getProtocol()).append("` ").append(this.resources.getText(new StringBuffer().append("%TXT_").append(network.getProtocol().toUpperCase()).append("%").toString())).toString();
            provider.getOptions().addItem(label, null);
            if (network == session.getNetwork()) {
                provider.selectText(label);
            }
        }

        // As in setupSignInFields, a title equal to its key counts as missing and falls back to
        // the default label.
        String titleKey = new StringBuffer().append("%TXT_IDNAME_").append(session.getNetwork().toString().toUpperCase()).append("%").toString();
        String title;
        if ((title = this.resources.getText(titleKey)).equals(titleKey)) {
            title = this.resources.getText("%TXT_IDNAME_DEFAULT%");
        }

        ((AppContext) form.getItem("username")).setTitle(title);
        ((AppContext) form.getItem("username")).setText(session.getUsername());
        ((AppContext) form.getItem("username")).setState(0);
        ((AppContext) form.getItem("password")).setText("********");
        ((CheckItem) form.getItem("autosignin")).setChecked(session.isAutoSignIn());
        this.navigator.showSettingsPanel("settings_accounts", "edit_network");
    }

    /**
     * With a ChatEntry payload, the buddy camera opens aimed at that buddy. Otherwise the camera
     * for the own picture opens.
     */
    private void showCamera(ComposeResult event) {
        if (event.getPayload() != null && event.getPayload() instanceof ChatEntry) {
            ChatEntry buddy = (ChatEntry) event.getPayload();
            this.navigator.showScreen(Screen.BUDDY_CAMERA, true);
            ((PhotoItem) this.navigator.getPanel(Screen.BUDDY_CAMERA).getContent()).start();
            ((PhotoItem) this.navigator.getPanel(Screen.BUDDY_CAMERA).getContent()).setTarget(buddy);
            return;
        }

        this.navigator.showScreen(Screen.CAMERA, true);
        ((PhotoItem) this.navigator.getPanel(Screen.CAMERA).getContent()).start();
    }

    /**
     * Keeps open views in step with a buddy's presence. The profile is refreshed if it shows this
     * buddy, and an open chat gets a signed-in or signed-off line and the new title.
     */
    protected final void onPresenceChanged(ChatEntry buddy, Presence previous, Contact session) {
        if (this.navigator.isInChatForm("profile") && buddy.equals(this.navigator.getPanel("profile").getData())) {
            this.showProfile(buddy, null);
        }

        Conversation conversation;
        if ((conversation = this.navigator.findChatSession(session, buddy.getAddress())) != null) {
            // Only changes from or to OFFLINE add a line, and a change from one online state to
            // another adds none.
            if (previous == Presence.OFFLINE || buddy.getPresence() == Presence.OFFLINE) {
                String name;
                // Names longer than 10 characters are cut to 10 plus "...", so "abcdefghijkl"
                // becomes "abcdefghij...".
                if ((name = buddy.getDisplayName()).length() > 10) {
                    name = new StringBuffer().append(name.substring(0, 10)).append("...").toString();
                }

                if (buddy.getPresence() == Presence.OFFLINE) {
                    this.navigator.appendMessage(conversation, new StringBuffer().append(name).append(" ").append(this.resources.getText("%TXT_SIGNED_OFF%")).toString(), null);
                } else {
                    this.navigator.appendMessage(conversation, new StringBuffer().append(name).append(" ").append(this.resources.getText("%TXT_SIGNED_IN%")).toString(), null);
                }
            }

            if (conversation.getModel() instanceof ChatSession) {
                ((ChatSession) conversation.getModel()).setTitle(buddy.getDisplayName());
            }
        }
    }

    /**
     * A modified nickname becomes the account's display name. It is sent to each session whose
     * status is 2 and whose network isMsn. An untouched field sends nothing.
     */
    private void saveNickname(FormItem form) {
        String nickname = ((AppContext) form.getItem("nick")).getText();
        if (((AppContext) form.getItem("nick")).isModified()) {
            this.app.getCurrentAccount().setDisplayName(nickname);
            for (int i = 0; i < this.sessions.size(); ++i) {
                Contact session;
                if ((session = (Contact) this.sessions.elementAt(i)).getStatus() == 2 && session.getNetwork().isMsn()) {
                    this.app.getConnection().screenRequest(session, nickname);
                }
            }
        }
    }

    /**
     * Fills the profile panel for a buddy and stores the buddy as the panel data, which
     * onPresenceChanged compares against. A null event, as from onPresenceChanged, never requests
     * a picture.
     */
    private void showProfile(ChatEntry buddy, ComposeResult event) {
        FormItem profile;
        TextItem displayName = (TextItem) (profile = this.navigator.getPanel("profile")).getItem("displayname");
        TextItem address = (TextItem) profile.getItem("passport");
        TextItem status = (TextItem) profile.getItem("profilestatus");
        TextItem messageTitle = (TextItem) profile.getItem("pmsg_title");
        TextItem message = (TextItem) profile.getItem("pmsg");
        ProfileForm picture = (ProfileForm) profile.getItem("picture");
        profile.setData(buddy);
        picture.setBuddy(buddy);
        String pictureId;
        if ((pictureId = buddy.getPictureUrl()) != null) {
            picture.setPictureUrl(pictureId);
        } else if (event != null && event.getType() == ComposeResult.SHOW_PROFILE) {
            this.app.getConnection().requestPicture(buddy);
        }

        picture.setEditable(false);
        picture.setAnchor(1);
        picture.setMargin(2);
        status.setText(buddy.getPresence().getName());
        displayName.setFormattedText(buddy.getDisplayName(), buddy.getContact().getNetwork());
        displayName.setColor(10066329);
        address.setText(buddy.getAddress());
        address.setColor(10066329);
        String personalMessage = buddy.getStatusMessage();
        // The personal message shows only when it is non-empty and the buddy is neither PENDING
        // nor BLOCKED. Otherwise its title and text are hidden and the text emptied.
        if (buddy.getPresence() != Presence.PENDING && buddy.getPresence() != Presence.BLOCKED && personalMessage != null && personalMessage.length() > 0) {
            messageTitle.setVisible(true);
            message.setVisible(true);
            message.setFormattedText(personalMessage, buddy.getContact().getNetwork());
            message.setColor(10066329);
            return;
        }

        messageTitle.setVisible(false);
        message.setVisible(false);
        message.setText("");
    }

    /**
     * Invites each checked buddy in the invite panel. Networks that supportsMultiInvite get one
     * request with all addresses, and others get one request per buddy. When a conversation is
     * known, each invite also appends an inviting line to it.
     */
    private void sendInvites() {
        FormItem panel = this.navigator.getPanel("invite_buddy");
        Conversation conversation = null;
        String roomId;
        Contact session;
        boolean batchInvite;
        // The group path is taken only when the return panel is a chat session with a group id.
        // Otherwise the first checked buddy fixes the session and the room id. The conversation is
        // opened at once only if the network opens conferences on invite.
        if (!(this.returnPanel.getModel() instanceof ChatSession) || ((ChatSession) this.returnPanel.getModel()).getId() == null) {
            ChatEntry first = null;
            Enumeration items = panel.getItems().elements();
            while (items.hasMoreElements()) {
                UiComponent item;
                if ((item = (UiComponent) items.nextElement()) instanceof CheckItem && ((CheckItem) item).isChecked()) {
                    first = (ChatEntry) ((CheckItem) item).getData();
                    break;
                }
            }
            // with no buddy checked there is nobody to invite
            if (first == null) {
                return;
            }

            Network network;
            batchInvite = (network = (session = first.getContact()).getNetwork()).supportsMultiInvite();
            roomId = network.getDisplayId(first);
            if (network.opensConferenceOnInvite()) {
                conversation = this.navigator.addChatSession(roomId, session, first.getDisplayName());
                this.navigator.getContactTree().open(conversation);
            }
        } else {
            ChatSession chatSession;
            roomId = (chatSession = (ChatSession) (conversation = this.returnPanel).getModel()).getId();
            batchInvite = (session = chatSession.getContact()).getNetwork().supportsMultiInvite();
        }

        String invitees = "";
        Enumeration items = panel.getItems().elements();
        while (items.hasMoreElements()) {
            UiComponent item;
            if ((item = (UiComponent) items.nextElement()) instanceof CheckItem && ((CheckItem) item).isChecked()) {
                ChatEntry buddy = (ChatEntry) ((CheckItem) item).getData();
                if (conversation != null) {
                    this.navigator.appendMessage(conversation, new StringBuffer().append("`c808080`").append(this.resources.getText("%TXT_INVITINGCHAT%")).append(" ").append(buddy.getDisplayName()).append("...").toString(), null);
                }

                if (batchInvite) {
                    // Addresses are joined with a trailing comma, which is cut afterwards, so
                    // "a,b," becomes "a,b".
                    invitees = new StringBuffer().append(invitees).append(buddy.getAddress()).append(",").toString();
                    continue;
                }

                this.app.getConnection().inviteContactRequest(session, roomId, buddy.getAddress(), this.resources.getText("%TXT_JOIN_CONFERENCE%"));
            }
        }

        if (batchInvite && invitees.length() > 0) {
            String list = invitees.substring(0, invitees.length() - 1);
            this.app.getConnection().inviteContactRequest(session, roomId, list, this.resources.getText("%TXT_JOIN_CONFERENCE%"));
        }
    }

    /**
     * Builds the invite panel for the current chat, or for the buddy selected in the contact list.
     * The current node is kept in returnPanel for cancel and send.
     */
    private void showInvitePanel() {
        this.returnPanel = this.navigator.getContactTree().getCurrentNode();
        Contact session = null;
        ChatSession chatSession = null;
        ChatEntry selected = null;
        if (this.navigator.getContactTree().getCurrentNode().getModel() instanceof ChatSession) {
            session = (chatSession = (ChatSession) this.navigator.getContactTree().getCurrentNode().getModel()).getContact();
        } else if (this.navigator.isInChatForm("contactstree_main") && this.navigator.getContactsTree().getSelectedItem() instanceof ChatEntry) {
            session = (selected = (ChatEntry) this.navigator.getContactsTree().getSelectedItem()).getContact();
        }

        FormItem panel;
        (panel = this.navigator.getPanel("invite_buddy")).removeAll();
        ItemList candidates = new ItemList(new SimpleOrder());
        Enumeration buddies = this.app.getContactList().getAllItems().elements();
        while (buddies.hasMoreElements()) {
            ChatEntry buddy;
            // A candidate uses the same session, is not offline, and is not already a participant
            // of a group chat with an id. ItemList with SimpleOrder gives the order in which they
            // are listed.
            if ((buddy = (ChatEntry) buddies.nextElement()).getContact() == session && buddy.getPresence() != Presence.OFFLINE
                    && (chatSession == null || chatSession.getId() == null || !chatSession.getParticipants().contains(buddy.getAddress()))) {
                candidates.add(buddy);
            }
        }

        Enumeration sorted = candidates.elements();
        while (sorted.hasMoreElements()) {
            ChatEntry buddy = (ChatEntry) sorted.nextElement();
            // The one-to-one partner and the buddy selected in the contact list start checked, and
            // all others start unchecked.
            boolean chatPartner = false;
            if (chatSession != null && chatSession.getId() == null && chatSession.getPeerId().equals(buddy.getAddress())) {
                chatPartner = true;
            }

            CheckItem check;
            (check = new CheckItem("", buddy.getDisplayName(), this)).setData(buddy);
            check.setParent(panel);
            panel.getItems().addElement(check);
            if (buddy != selected && !chatPartner) {
                continue;
            }

            check.setChecked(true);
        }

        // When no candidate was added, the no-buddies note is shown instead.
        if (panel.getItems().size() == 0) {
            TextItem empty;
            (empty = new TextItem("", this.resources.getText("%TXT_NOBUDDIES%"), null)).setAnchor(1);
            empty.setMargin(8);
            panel.add(empty);
        }

        panel.layout();
        this.navigator.showPanel("contactstree", "invite_buddy", true);
    }

    /**
     * Sends an SMS only when both number and text are non-empty after trimming, and otherwise
     * shows an alert. The hint item from showSmsInvite marks an invite, which is passed on as the
     * INVITE_BY_SMS origin.
     */
    private void sendSms() {
        FormItem form;
        AppContext numberField = (AppContext) (form = this.navigator.getPanel("send_sms")).getItem("phonenumber");
        AppContext messageField = (AppContext) form.getItem("textmessage");
        String number = numberField.getText();
        String message = messageField.getText();
        if (number != null && !number.trim().equals("") && message != null && !message.trim().equals("")) {
            Integer origin = null;
            if (form.getItem("invite_friend_instructions") != null) {
                origin = new Integer(ComposeResult.INVITE_BY_SMS);
            }

            PhoneUtil.sendSms(number.trim(), message.trim(), this.navigator, this.app.getCommandHandler(), origin);
            this.navigator.showPanel("contactstree", "contactstree_main", false);
            return;
        }

        this.alerts.show(new AccountsNotice("smsfailed", this.resources.getText("%TXT_ALERT%"), this.resources.getText("%TXT_SEND_SMS_EMPTY_FIELDS%"), "warning", 0, this, null));
    }

    /**
     * Fills the add-buddy form. It offers sessions with status 2 whose network isNotFbOrHyves. A
     * ChatSession payload preselects its session and fills in its peer id.
     */
    private void showAddBuddy(ComposeResult event) {
        this.alerts.hide(false);
        Contact session = null;
        String buddyId = null;
        if (event.getPayload() instanceof ChatSession) {
            session = ((ChatSession) event.getPayload()).getContact();
            buddyId = ((ChatSession) event.getPayload()).getPeerId();
        }

        ChoiceField sessionChoice = (ChoiceField) this.navigator.getPanel("add_buddy").getItem("buddysession");
        AppContext username = (AppContext) this.navigator.getPanel("add_buddy").getItem("username");
        sessionChoice.getOptions().removeAll();
        // index counts only the options added, so selected is a position in the list. If the
        // payload session is the second one added, selected is 1, and with no match it stays 0.
        int index = 0;
        int selected = 0;
        Enumeration all = this.sessions.elements();
        while (all.hasMoreElements()) {
            Contact candidate;
            if ((candidate = (Contact) all.nextElement()).getStatus() == 2 && candidate.getNetwork().isNotFbOrHyves()) {
                sessionChoice.getOptions().addItem(candidate.getDisplayName(), candidate);
                if (session == candidate) {
                    selected = index;
                }

                ++index;
            }
        }

        sessionChoice.setSelectedIndex(selected);
        sessionChoice.applySelection();
        if (buddyId != null) {
            username.setText(buddyId);
        }

        this.navigator.showPanel("contactstree", "add_buddy", true);
    }

    /**
     * Saves the chosen presence and personal message. It acts when the presence changed, or when
     * the text differs from the stored message and the field was edited. The account status is
     * sent first, then each session's formatted status message.
     */
    private void saveStatus(FormItem form) {
        int statusIndex = ((ChoiceField) form.getItem("status")).getOptions().getSelectedIndex();
        String text = ((AppContext) form.getItem("custom")).getText();
        UserAccount account = this.app.getCurrentAccount();
        Presence presence = Presence.fromIndex(statusIndex, null);
        if (text != null) {
            text = text.trim();
        }

        if (account.getPresence() != presence || !account.getAwayMessage(false).equals(text) && ((AppContext) form.getItem("custom")).isModified()) {
            account.setPresence(presence);
            // The click-here prompt text and a null text both count as "no personal message". text
            // becomes "" so that formatMessage gets a non-null value.
            if (text != null && !text.equals(this.resources.getText("%TXT_CLICKHERE_PM%"))) {
                account.setAwayMessage(text, true);
            } else {
                text = "";
                account.setAwayMessage(null, true);
            }

            this.app.getConnection().statusRequest(account);
            for (int i = 0; i < this.sessions.size(); ++i) {
                Contact session;
                String status;
                // A null from formatMessage skips that session, so only networks that produce a
                // status string get statusMessageRequest.
                if ((status = (session = (Contact) this.sessions.elementAt(i)).getNetwork().formatMessage(presence, session.getStatus(), text)) != null) {
                    this.app.getConnection().statusMessageRequest(session, presence, status);
                }
            }
        }
    }

    /**
     * Checks the own-account form and marks each field. On any error it shows all errors joined by
     * newlines and returns false. On success each setter reports whether its value changed, and a
     * profile update is sent only for the parts that did.
     */
    private boolean saveRalnerexAccount() {
        FormItem form;
        String password = ((AppContext) (form = this.navigator.getSettingsPanel("edit_ralnerex")).getItem("password")).getText();
        String passwordRepeat = ((AppContext) form.getItem("password2")).getText();
        String email = ((AppContext) form.getItem("email")).getText();
        boolean newsletter = ((CheckItem) form.getItem("newsletter")).isChecked();
        String error = null;
        // A null email skips the check and counts as valid.
        if (email != null && !ExpansionUtil.isValidEmail(email)) {
            ((AppContext) form.getItem("email")).setState(1);
            error = this.resources.getText("%TXT_INVALID_EMAIL%");
        } else {
            ((AppContext) form.getItem("email")).setState(2);
        }

        if (password != null && passwordRepeat != null && password.equals(passwordRepeat)) {
            ((AppContext) form.getItem("password")).setState(2);
            ((AppContext) form.getItem("password2")).setState(2);
        } else {
            ((AppContext) form.getItem("password")).setState(1);
            ((AppContext) form.getItem("password2")).setState(1);
            String passwordError = this.resources.getText("%TXT_INVALID_PASSWORDS%");
            error = error == null ? passwordError : new StringBuffer().append(error).append("\n").append(passwordError).toString();
        }

        if (error != null) {
            this.alerts.show(new AccountsNotice("invalidentry", this.resources.getText("%TXT_T_NOTSAVEACCOUNT%"), error, "warning", 0, this, null));
            return false;
        }

        UserAccount account;
        boolean emailChanged = (account = this.app.getCurrentAccount()).setEmail(email);
        boolean newsletterChanged = account.setNewsletter(newsletter);
        boolean passwordChanged = account.setPassword(password);
        if (emailChanged || newsletterChanged || passwordChanged) {
            this.app.getConnection().updateProfileRequest(account, emailChanged, passwordChanged, newsletterChanged);
        }

        return true;
    }

    final OverlayMenu getAlerts() {
        return this.alerts;
    }

    /**
     * Both methods hold the same instance lock, and the reset is an abort without the error
     * notice.
     */
    private synchronized void resetEaLogin() {
        this.abortEaLogin(false);
    }

    /**
     * Closes the server connection and returns to the previous screen. The error notice shows only
     * when showError is true.
     */
    protected final synchronized void abortEaLogin(boolean showError) {
        this.app.closeServerConnection();
        this.navigator.showScreen(this.navigator.getPreviousScreen(), true);
        if (showError) {
            this.alerts.show(new AccountsNotice("ea_login_error", this.resources.getText("%TXT_ALERT%"), this.resources.getText("%TXT_M_EA_LOGIN_FAILED%"), "warning", 0, this, null));
        }
    }

    /**
     * Queues each pending action again on a freshly prepared connection. Then the network login
     * screen opens when an account is set, and the start screen otherwise.
     */
    private void replayRequests() {
        this.app.prepareConnection();
        Enumeration requests = this.app.getPendingActions().elements();
        while (requests.hasMoreElements()) {
            Hashtable request = (Hashtable) requests.nextElement();
            this.app.getConnection().enqueue(request);
        }

        if (this.app.getCurrentAccount() != null) {
            this.navigator.showScreen(Screen.NETWORK_LOGIN, true);
            return;
        }

        ExpansionUtil.showStartScreen();
    }

    /**
     * Handles a notice button by the name of the notice shown, then by the button. Most cases hide
     * the notice and act on OK, ACCEPT, RETRY or CANCEL. Names not listed here only hide the
     * notice.
     */
    private void onAlertButton(ComposeResult event) {
        String name;
        if ((name = this.alerts.getCurrentName()).equals("imageok")) {
            this.alerts.hide(false);
            PhotoItem camera = (PhotoItem) this.navigator.getPanel(Screen.CAMERA).getContent();
            // Any button but OK restarts the camera for another shot. OK uploads the captured data
            // as the own picture and releases the camera.
            if (event.getType() != ComposeResult.OK) {
                this.navigator.showScreen(Screen.CAMERA, true);
                camera.start();
                return;
            }

            ProfileForm picture;
            (picture = (ProfileForm) this.navigator.getSettingsPanel("settings_ea_main").getItem("picture")).setPictureUrl(null);
            picture.showLoading();
            byte[] data = camera.getImageData();
            this.app.getConnection().setPictureRequest(new LockedValue(data));
            camera.release();
        } else if (name.equals("fileimageok")) {
            // The data is read while the notice is still current, before hide. On OK the picture
            // goes to the buddy of the pendingPanel chat or, otherwise, is loaded as the own
            // picture in a RefreshTask. Any button then clears pendingPanel.
            Object data = this.alerts.getCurrentData();
            this.alerts.hide(false);
            if (event.getType() == ComposeResult.OK) {
                LockedValue imageData = (LockedValue) ((Object[]) data)[0];
                Image image = (Image) ((Object[]) data)[1];
                if (this.pendingPanel instanceof ChatItem) {
                    this.sendPicture(((ChatSession) this.pendingPanel.getModel()).getBuddy(), imageData, image);
                } else {
                    ProfileForm picture;
                    (picture = (ProfileForm) this.navigator.getSettingsPanel("settings_ea_main").getItem("picture")).setPictureUrl(null);
                    picture.showLoading();
                    new RefreshTask(this, imageData).start();
                }
            }

            this.pendingPanel = null;
        } else if (name.equals("tp_ok")) {
            this.alerts.hide(false);
            PhotoItem camera = (PhotoItem) this.navigator.getPanel(Screen.BUDDY_CAMERA).getContent();
            if (event.getType() == ComposeResult.ACCEPT) {
                this.uploadBuddyPicture(camera);
            } else if (event.getType() == ComposeResult.RETRY) {
                this.navigator.showScreen(Screen.BUDDY_CAMERA, true);
                camera.start();
            } else if (event.getType() == ComposeResult.CANCEL) {
                camera.release();
            }
        } else if (name.equals("sendingerror")) {
            this.alerts.hide(false);
            PhotoItem camera = (PhotoItem) this.navigator.getPanel(Screen.BUDDY_CAMERA).getContent();
            // Any button but RETRY releases the camera. RETRY sends the failed picture again.
            if (event.getType() != ComposeResult.RETRY) {
                camera.release();
                return;
            }

            // The raw bytes kept in lastPicture are wrapped in a new LockedValue. sendPicture
            // stores them again, so a second failure can be retried too.
            this.sendPicture((ChatEntry) this.lastPicture[0], new LockedValue(this.lastPicture[1]), (Image) this.lastPicture[2]);
        } else if (name.equals("img_upload")) {
            this.alerts.hide(false);
            if (event.getType() == ComposeResult.CANCEL) {
                this.app.getConnection().abortUpload();
            }
        } else if (name.equals("remove_account")) {
            if (event.getType() == ComposeResult.OK) {
                Contact session = (Contact) this.alerts.getCurrentData();
                this.accounts.signOut(session, false);
                this.app.removeSession(session);
                this.app.getConnection().removeLoginRequest(session);
            }

            this.alerts.hide(false);
        } else if (name.equals("updatemessage")) {
            this.alerts.hide(false);
            if (event.getType() == ComposeResult.ACCEPT) {
                try {
                    AppMIDlet.getInstance().platformRequest(this.app.getConnection().getUpdateUrl());
                } catch (Exception e) {
                }
            }
        } else if (name.equals("delete")) {
            ChatEntry buddy;
            // The buddy is the notice data from DELETE_BUDDY, and a null buddy skips the delete.
            if (event.getType() == ComposeResult.OK && (buddy = (ChatEntry) this.alerts.getCurrentData()) != null) {
                this.app.getConnection().deleteContactRequest(buddy);
                this.app.removeNotification(buddy);
            }

            this.alerts.hide(false);
        } else if (name.equals("new")) {
            // OK accepts the contact request and any other button declines it.
            ChatEntry buddy = (ChatEntry) this.alerts.getCurrentData();
            this.app.getConnection().acceptContactRequest(buddy.getContact(), buddy.getAddress(), event.getType() == ComposeResult.OK);
            this.alerts.hide(false);
        } else if (name.equals("exit")) {
            // OK and the banner button both sign out. The banner button also opens the banner that
            // EXIT stored as notice data.
            if (event.getType() == ComposeResult.OK || event.getType() == ComposeResult.BANNER_BUTTON) {
                Object banner;
                if (event.getType() == ComposeResult.BANNER_BUTTON && (banner = this.alerts.getCurrentData()) != null && banner instanceof BannerImage) {
                    BannerCache.openBannerLink((BannerImage) banner);
                }

                this.navigator.signOut();
            }

            this.alerts.hide(false);
        } else if (name.equals("surveyexit")) {
            // navigator.signOut() is called for any button. On OK, the survey URL is then requested, and errors
            // from platformRequest are swallowed.
            this.navigator.signOut();
            if (event.getType() == ComposeResult.OK) {
                try {
                    AppMIDlet.getInstance().platformRequest(this.app.getSurveyUrl());
                } catch (Exception e) {
                }
            }

            this.alerts.hide(false);
        } else if (name.equals("terminate")) {
            if (event.getType() == ComposeResult.OK) {
                this.app.requestExit();
            }

            this.alerts.hide(false);
        } else if (name.equals("reconnecting")) {
            // Any button starts a reconnect.
            this.alerts.hide(true);
            this.accounts.reconnect();
        } else if (name.equals("connectionlost")) {
            // ACCEPT keeps the app in disconnected mode. Any other button logs off.
            this.app.setAllDead(false);
            this.alerts.hide(true);
            if (event.getType() == ComposeResult.ACCEPT) {
                this.navigator.setDisconnected(true);
                return;
            }

            this.app.getConnection().setSuspended(false);
            this.accounts.logOff();
        } else if (name.equals("signout")) {
            if (event.getType() == ComposeResult.OK) {
                Contact session;
                // OK signs out the session held in the notice data, and fbConnectLocal sessions
                // are removed by key first.
                if ((session = (Contact) this.alerts.getCurrentData()).getNetwork().isFbConnectLocal()) {
                    this.app.removeSessionByKey(session.getNetworkKey(), session.getUsername());
                }

                this.app.getConnection().logoutAccount(session);
                this.accounts.signOut(session, true);
            }

            this.alerts.hide(false);
        } else if (name.equals("confirmlanguage")) {
            this.alerts.hide(false);
            if (event.getType() == ComposeResult.ACCEPT) {
                // The selected index picks the file name from getFileNames, and LoadTask loads
                // that file while the loading screen shows.
                ChoiceField languages = (ChoiceField) this.navigator.getPanel(Screen.LANGUAGE).getContent().getItem("language");
                String language = (String) this.app.getLanguageUpdater().getFileNames().elementAt(languages.getOptions().getSelectedIndex());
                LanguageUpdater updater = this.app.getLanguageUpdater();
                this.navigator.showScreen(Screen.LOADING, true);
                new LoadTask(this, updater, language).start();
            }
        } else if (name.equals("invitation")) {
            // The invitation is a Hashtable holding "session", "room" and "user". Any button but
            // OK declines it.
            Hashtable invitation = (Hashtable) this.alerts.getCurrentData();
            this.alerts.hide(false);
            Contact session = (Contact) invitation.get("session");
            String room = (String) invitation.get("room");
            String user = (String) invitation.get("user");
            ChatEntry buddy = this.app.getContactList().findItem(user, session);
            if (event.getType() != ComposeResult.OK) {
                this.app.getConnection().declineInvitation(session, room);
                return;
            }

            this.app.getConnection().acceptInvitation(session, room);
            // With no room, accepting does nothing more. Otherwise the room chat is reused or
            // created, titled by the inviter's display name or "conference" when unknown. The
            // inviter is added as a member, a joined line is appended and the chat opens.
            if (room != null) {
                Conversation conversation;
                if ((conversation = this.navigator.findChatSession(session, room)) == null) {
                    conversation = this.navigator.addChatSession(room, session, buddy == null ? "conference" : buddy.getDisplayName());
                }

                ChatSession chatSession;
                (chatSession = (ChatSession) conversation.getModel()).addMember(user, room);
                String notice;
                if ((notice = new StringBuffer().append(buddy == null ? user : buddy.getDisplayName()).append(" ").append(this.resources.getText("%TXT_JOINEDROOM%")).toString()) != null) {
                    this.navigator.appendMessage(chatSession.getConversation(), new StringBuffer().append("`c808080`").append(notice).toString(), null);
                }

                this.navigator.getContactTree().open(conversation);
            }
        } else if (name.equals("fbConnectRequired")) {
            // OK stores the session as pending and opens the add-account form through ADD_ACCOUNT,
            // which fills in its username.
            Contact session = (Contact) this.alerts.getCurrentData();
            this.alerts.hide(false);
            if (event.getType() == ComposeResult.OK) {
                this.navigator.getAccountManager().setPendingSession(session);
                Network network = session.getNetwork();
                // The older Facebook network is mapped to fbConnect before the add-account form
                // opens, so that network is preselected there.
                if (Network.facebook.equals(network)) {
                    network = Network.fbConnect;
                }

                this.app.getCommandHandler().handleEvent(new ComposeResult(this.app.getScreenManager(), ComposeResult.ADD_ACCOUNT, network));
            }
        } else {
            this.alerts.hide(false);
        }
    }

    /**
     * Sends the buddy camera's capture, with its preview, to the buddy the camera was aimed at.
     */
    private void uploadBuddyPicture(PhotoItem camera) {
        this.sendPicture(camera.getTarget(), new LockedValue(camera.getImageData()), camera.getPreview());
    }

    /**
     * Uploads a picture to a buddy. It shows a progress notice, tells the buddy in a text message
     * that a picture is coming, and starts the upload.
     */
    private void sendPicture(ChatEntry buddy, LockedValue imageData, Image image) {
        if (image == null) {
            // With no preview, a 1x1 image stands in, so the notice data and the later
            // appendMessage always get an Image.
            image = Image.createImage(1, 1);
        }

        // The buddy, the raw bytes and the image are kept so that Retry on "sendingerror" can call
        // this again.
        this.lastPicture = new Object[]{buddy, imageData.getValue(), image};

        // The notice data {image, session} is what the "img_upload_pb" branch of handleEvent
        // appends when the upload ends.
        AccountsNotice notice = new AccountsNotice("img_upload", this.resources.getText("%TXT_T_IM_UPLOADING%"), this.resources.getText("%TXT_M_IM_UPLOADING%"), "camera", 4, this.app.getCommandHandler(), new Object[]{image, buddy.getContact()});
        ProgressListener progress;
        (progress = new ProgressListener("img_upload_pb", this)).setBarColor(this.resources.getColor(Preferences.COLOR_HIGHLIGHT));
        notice.add(progress);
        this.alerts.show(notice);
        Contact session;
        // The sender is shown by the session's screen name, or by the username when there is no
        // screen name.
        String sender = (session = buddy.getContact()).getScreenName() == null ? session.getUsername() : session.getScreenName();
        this.app.getConnection().sendMessage(buddy, new StringBuffer().append(sender).append(" ").append(this.resources.getText("%TXT_IS_SENDING%")).toString());
        // The upload runs in ConnectTask with this progress bar. Its results come back
        // through handleEvent under "img_upload_pb".
        new ConnectTask(this, buddy, imageData, progress).start();
    }

    private void pickPicture(ComposeResult event) {
        this.alerts.hide(true);
        // The current node decides later how the picture is used: a ChatItem sends it to the
        // buddy, and anything else sets the own picture.
        this.pendingPanel = this.navigator.getContactTree().getCurrentNode();
        boolean filesSupported = PhotoBrowser.isFileExplorerAvailable();
        boolean cameraSupported = Preferences.isCameraSupported();
        // With both sources available, the user picks one. With only the camera, it opens at once.
        // With only files, openFileBrowser runs, and it acts only when PhotoBrowser is supported.
        if (filesSupported && cameraSupported) {
            AccountsNotice notice = new AccountsNotice("selectpicsrc", this.resources.getText("%TXT_T_SEL_PIC_SRC%"), this.resources.getText("%TXT_SEL_PIC_SRC%"), "info", 9, this.app.getCommandHandler(), event.getPayload());
            this.alerts.show(notice);
            return;
        }

        if (cameraSupported) {
            this.showCamera(event);
            return;
        }

        if (filesSupported) {
            this.openFileBrowser();
        }
    }

    /**
     * Returns to the chat when pendingPanel is a ChatItem, and otherwise to the own account
     * settings.
     */
    private void returnToPanel() {
        if (this.pendingPanel != null && this.pendingPanel instanceof ChatItem) {
            this.navigator.showPanel("contactstree", "contactstree_main", false);
            this.navigator.getContactTree().open(this.pendingPanel);
            return;
        }

        this.navigator.showSettingsPanel("settings_ea", "settings_ea_main");
    }

    /**
     * Runs setup through ProviderMenuUpdater. The inProgress flag is stored as "true" or "false"
     * so that SELECT_PROVIDER and RUN_SETUP can read it back.
     */
    private void runSetup(boolean inProgress) {
        ScreenPanel setup;
        FormItem form;
        (form = (setup = this.navigator.getPanel(Screen.SETUP)).getContent()).setProperty("setup_in_progress", String.valueOf(inProgress));
        Runnable task = new ProviderMenuUpdater(this, setup, form, inProgress);
        if (!Network.hasEnabled()) {
            // the network list has to be fetched first, the setup runs once the connection is up
            Vector requests;
            (requests = this.app.getPendingActions()).removeAllElements();
            this.app.prepareConnection();
            this.app.setAfterLoad(task);
            requests.addElement(this.app.getConnection().networkSupportRequest());
            return;
        }

        // When networks are already known, setup runs at once on the calling thread.
        task.run();
    }

    /**
     * Prepares the login form for one network. The flag and the network are stored as form
     * properties, and items named setup_ show only during setup. The title names the network, the
     * password is emptied and focus starts on the username.
     */
    private void showNetworkLogin(boolean inProgress, Network network) {
        ScreenPanel screen;
        FormItem form;
        (form = (screen = this.navigator.getPanel(Screen.NETWORK_LOGIN)).getContent()).setProperty("setup_in_progress", String.valueOf(inProgress));
        form.setProperty("provider", network);
        Enumeration items = form.getItems().elements();
        while (items.hasMoreElements()) {
            UiComponent item;
            if ((item = (UiComponent) items.nextElement()).getName().startsWith("setup_")) {
                item.setVisible(inProgress);
            }
        }

        ((TextItem) form.getItem("lgn_ntwk_label")).setText(new StringBuffer().append(network.getDisplayName()).append(" ").append(this.resources.getText("%TXT_LGN_NETWK%")).toString());
        this.setupSignInFields(network, form);
        ((AppContext) form.getItem("password")).setText("");
        screen.setFocusItem(form.getItem("username"));
        this.navigator.showScreen(Screen.NETWORK_LOGIN, true);
    }

    /**
     * Shows the add-account result page in one of two states. While in progress, only items named
     * progress_ are visible. When done, the other items show and the summary lists the other
     * sessions' networks, a chain icon tag and then the new network.
     */
    private void showAddAccountResult(Contact session, boolean inProgress) {
        FormItem form = this.navigator.getSettingsPanel("addaccount_ea_result");
        if (!inProgress) {
            StringBuffer buffer = new StringBuffer();
            Enumeration all = this.app.getSessions().elements();
            while (all.hasMoreElements()) {
                Contact other;
                if (!(other = (Contact) all.nextElement()).equals(session)) {
                    buffer.append(" ").append(other.getNetwork().getDisplayName());
                }
            }

            // Sessions A and B plus the new C give " A B", a space, the chain icon tag, a space
            // and "C".
            buffer.append(" ").append("`ichain_icon`").append(" ").append(session.getNetwork().getDisplayName());
            ((TextItem) form.getItem("success_account_info")).setText(buffer.toString());
        }

        // isAddingAccount reads the properties "in_progress" and "session" back.
        form.setProperty("in_progress", String.valueOf(inProgress));
        form.setProperty("session", session);
        Enumeration items = form.getItems().elements();
        while (items.hasMoreElements()) {
            UiComponent item;
            if ((item = (UiComponent) items.nextElement()).getName().startsWith("progress_")) {
                item.setVisible(inProgress);
            } else {
                item.setVisible(!inProgress);
            }
        }

        this.navigator.clearFocus(null);
        this.navigator.showSettingsPanel("settings_accounts", "addaccount_ea_result");
    }

    /**
     * True only while the settings screen shows a TabPanel whose selected tab has "in_progress"
     * set to "true". A null session matches any session, and otherwise it must equal the stored
     * one.
     */
    private boolean isAddingAccount(Contact session) {
        Conversation node;
        UiComponent panel;
        if (this.navigator.getCurrentScreen() == Screen.SETTINGS && (node = ((ContactTree) this.navigator.getPanel(Screen.SETTINGS).getContent()).getCurrentNode()) instanceof TabPanel
                && (panel = ((TabPanel) node).getSelectedTab()) != null && "true".equals(panel.getProperty("in_progress"))) {
            if (session != null) {
                return session.equals(panel.getProperty("session"));
            }

            return true;
        }

        return false;
    }

    /**
     * When the connected session is the one being added, the progress view becomes the result
     * view.
     */
    public final void onAccountConnected(Contact session) {
        if (this.isAddingAccount(session)) {
            this.showAddAccountResult(session, false);
        }
    }

    /**
     * A cancelled add resets the form through CANCEL_ADD_ACCOUNT.
     */
    public final void onAccountCancelled(Contact session) {
        if (this.isAddingAccount(session)) {
            this.handleEvent(new ComposeResult(this.navigator, ComposeResult.CANCEL_ADD_ACCOUNT, null));
        }
    }

    /**
     * The error notice shows on every failure, whether or not an add was in progress.
     */
    public final void onAccountFailed(Contact session, String message) {
        if (this.isAddingAccount(session)) {
            this.handleEvent(new ComposeResult(this.navigator, ComposeResult.CANCEL_ADD_ACCOUNT, null));
        }

        this.alerts.show(new AccountsNotice("error", this.resources.getText("%TXT_ALERT%"), message, "warning", 0, this, null));
    }

    /**
     * Rebuilds the UI when reload is true and resets the settings when resetSettings is true. Then
     * it shows the login screen for a current account, or starts setup when there is none.
     */
    public final void restart(boolean reload, boolean resetSettings) {
        if (reload) {
            this.navigator.clearCurrentScreen(null);
            this.navigator.init();
            Preferences.getInstance().reload();
            this.app.reinitScreen();
            this.app.refreshScreen();
            UiComponent logo;
            if ((logo = this.navigator.getPanel(Screen.LOADING).getContent().getItem("networks_logo")) instanceof SnapshotImage) {
                ((SnapshotImage) logo).setImage(null);
            }
        }

        if (resetSettings) {
            this.settings.reset();
        }

        if (this.app.getCurrentAccount() != null) {
            UserAccount account = this.app.getCurrentAccount();
            FormItem form;
            TextItem displayName = (TextItem) (form = this.navigator.getPanel(Screen.LOGIN).getContent()).getItem("displayname");
            Vector savedAccounts = this.settings.getSavedAccounts();
            String name;
            // The name shown is the account's display name, else a name built from the saved
            // accounts, else the username.
            if ((name = account.getDisplayName()) == null && !savedAccounts.isEmpty()) {
                name = MessengerApp.getUserFriendlyDisplayName(savedAccounts, false);
            }

            if (name == null) {
                name = account.getUsername();
            }

            displayName.setText(name);
            displayName.setStyle(1);
            displayName.setMargin(4);
            // With no saved accounts, the current account alone is listed.
            if (savedAccounts.isEmpty()) {
                (savedAccounts = new Vector()).addElement(account);
            }

            UiComponent previousList;
            // The old list is removed first, so a restart never adds a second one.
            if ((previousList = form.getItem("accounts_logged")) != null) {
                form.remove(previousList);
            }

            ContactListModel accountList;
            (accountList = new ContactListModel("accounts_logged", Preferences.getInstance().getText("%TXT_ACC_BEING_LOGGED%"), this, savedAccounts)).setBorder(0);
            accountList.setSpacing(0);
            accountList.setBackgroundColor(16777215);
            form.add(accountList);
            this.navigator.getHeader().setAccount(account);
            this.navigator.clearFocus(null);
            this.navigator.showScreen(Screen.LOGIN, false);
            return;
        }

        // Without an account setup starts, and reload serves as its in-progress flag.
        this.runSetup(reload);
    }

    /**
     * These static methods give other classes in the package the private fields and resetEaLogin,
     * taking the handler as their argument.
     */
    static MessengerApp getEngineOf(CommandHandler handler) {
        return handler.app;
    }

    static MainScreen getNavigatorOf(CommandHandler handler) {
        return handler.navigator;
    }

    static OverlayMenu getAlertsOf(CommandHandler handler) {
        return handler.alerts;
    }

    static Preferences getStringsOf(CommandHandler handler) {
        return handler.resources;
    }

    static void resetEaLoginOf(CommandHandler handler) {
        handler.resetEaLogin();
    }
}
