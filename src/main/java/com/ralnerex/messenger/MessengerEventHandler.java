/*
 * Routes events from the messenger connection into session state and the UI: account sign-in and
 * sign-out, contact and presence updates, chat, typing, nudge and group-room messages, settings,
 * banners and picture downloads. Most public entry points synchronize on the session's shared lock
 * before touching screens, the account list, the contact list or the overlay alerts, so connection
 * callbacks and UI work run one at a time. handleCommand is the main path. It resolves the network
 * name to an account, drops events for unknown or disabled accounts, then switches on a numeric
 * command code. Sign-out helpers close an account's conversations and contact entries before they
 * change its status, and a failed login gets one retry with a decapitalized password. File and
 * proxy responses go out to the registered picture forms.
 */
package com.ralnerex.messenger;

import app.ui.IdNamePair;
import app.RandomToken;
import app.ui.TextItem;
import app.ui.AppContext;
import app.ui.OverlayMenu;
import app.ui.ItemNode;
import app.ComposeForm;
import app.ui.XmlElement;
import app.ui.ComposeListener;
import app.ui.ChatEntry;
import app.ui.ChoiceField;
import app.ui.XmlParser;
import app.IconItem;
import app.ui.MainScreen;
import app.ui.Base64;
import app.ui.ProfileForm;
import app.ui.ComposeBox;
import app.ui.AccountsNotice;
import app.ui.Contact;
import app.ui.Conversation;
import app.ui.FeedEntry;
import app.ui.FormItem;
import app.ui.Notification;
import app.ui.Screen;
import app.Login;
import app.ui.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class MessengerEventHandler {
	
	/**
	 * The session's own lock, shared rather than private, so these handlers and any other code
	 * that synchronizes on it exclude each other; the nested synchronized blocks here re-enter it,
	 * which Java monitors allow.
	 */
	private final Object lock;
 
	private final MainScreen screens;	
	private final ItemNode contacts;
	/**
	 * The session's vector of account Contacts; signOutAll and the Facebook scan in command 0 walk
	 * it in order.
	 */
	private final Vector accounts;
	private final ComposeListener mainView;
	/**
	 * Picture forms notified by handleFileResponse for "proxy" responses; addProxy keeps the
	 * entries distinct.
	 */
	private final Vector proxyListeners;
	/**
	 * Picture forms notified for "retrieve_file" responses and by updateFileUrl.
	 */
	private final Vector fileListeners;
	
	private final MessengerApp session;
	private final Preferences translator;
	private final OverlayMenu alertDispatcher;
	
	/**
	 * Notifier handles looked up once by resource key: messageNotice is shown for commands 3 and
	 * 18, buzzNotice for command 12.
	 */
	private final Object messageNotice;
	private final Object buzzNotice;
	
	/**
	 * Candidate spellings of UTF-8 that handleFeedEntry tries in order until the platform accepts
	 * one.
	 */
	private String[] charsetNames = { "UTF-8", "utf-8", "UTF8", "utf8" };
	
	/**
	 * Caches the session's collaborators once. The connection is not cached, because logOff,
	 * applyLocale and resumeSession replace it, so every use reads it again through
	 * session.getConnection().
	 */
	public MessengerEventHandler(MessengerApp session) 	{
		this.session = session;
		this.screens = session.getScreenManager();
		this.contacts = session.getContactList();
		this.accounts = session.getSessions();
		this.mainView = session.getCommandHandler();		
		this.lock = session.getSessionLock();
		this.alertDispatcher = this.screens.getOverlayMenu();
		this.translator = Preferences.getInstance();
		this.proxyListeners = new Vector();
		this.fileListeners = new Vector();
		this.messageNotice = session.getNotifier().getNotice("/message");
		this.buzzNotice = session.getNotifier().getNotice("/buzz");
	}
	
	/**
	 * With disconnected set, every account is signed out first and the warning uses display code
	 * 0. Otherwise only the warning is shown, with code 2, and the accounts are left alone.
	 */
	public final void showWarning(String msg, boolean disconnected) {
		synchronized(lock) {
			if (disconnected) {
				signOutAll();
				final AccountsNotice errorNotice = new AccountsNotice("updatemessage", translator.getString("%TXT_ALERT%"), msg, "warning", 0, mainView, null);
				alertDispatcher.show(errorNotice);
			}
			else {
				final AccountsNotice errorNotice = new AccountsNotice("updatemessage", translator.getString("%TXT_ALERT%"), msg, "warning", 2, mainView, null);
				alertDispatcher.show(errorNotice);
			}
		}
	}
	
	/**
	 * Status 0 marks an account that was never started, so it returns before taking the lock. For
	 * other accounts the cleanup runs first and the status changes last: 4 and disabled for a
	 * logout, 3 otherwise.
	 */
	public final void signOut(Contact account, boolean logout) {
		if (account.getStatus() == 0) return;			
		synchronized(lock) {
			if (session.getSettings().isLifestreamEnabled()) {
				session.getLifestream().recordSignOut(account);
			}
			
			// The cleanup of conversations and contact entries runs only while a contact tree
			// exists; the status update below runs either way.
			if (screens.getContactTree() != null) {
				boolean restart = false;
				// restart the scan after each removal, the conversation list has changed
				while (!restart){
					restart = true;					
					Enumeration e = screens.getContactTree().getItems().elements();	
					while (e.hasMoreElements()) {
						Conversation conversation = (Conversation)e.nextElement();
						Object owner = conversation.getModel();
						// Only conversations whose model is a ChatSession belong to an account;
						// others are skipped.
						if (owner instanceof ChatSession == false)  {
							continue;
						}						
						ChatSession room = (ChatSession)owner;
						// An identity comparison, so only conversations created for this very
						// Contact object are closed.
						if (room.getContact() == account) {
							screens.getSessions().removeElement(room);
							screens.getContactTree().close(conversation);
							restart = false;	
							break;
						}
					}	
				}
				
				RecentChats.getInstance().restoreLastChats(account);
				
				ItemNode listToRefresh = session.getContactList();
				RecentChats chats = RecentChats.getInstance();
				// The contact list stays suspended and the chat list flagged as updating across
				// the removals and refreshChatList; both flags are cleared only after the refresh.
				listToRefresh.setSuspended(true);
				chats.setChatListUpdating(true);
				Vector contactList = listToRefresh.getAllItems();		
				for (int i=0; i < contactList.size(); i++) {
					ChatEntry entry = (ChatEntry)contactList.elementAt(i);
					// Entries are matched by their owning account object, so every contact of the
					// signed-out account leaves both the contact list and the recent chats.
					if (entry.getContact() == account) {
						listToRefresh.removeItem(entry);	
						chats.removeEntry(entry, false);
					}
				} 
				chats.refreshChatList();
				session.getContactList().setSuspended(false);
				chats.setChatListUpdating(false);
				session.reinitScreen();
			}
			// Command 1 relies on this split: a logged-out account is left disabled with status 4,
			// and a later command 1 for it only moves it to 3.
			if (logout) {
				account.setStatus(4);
				account.setEnabled(false);
			}
			else {
				account.setStatus(3);
			}
			screens.refreshSoftKeys();
		}		
	}
	
	/**
	 * Either refills the language options and shows the language screen, or shows the main screen.
	 * Both paths then drop the session's connection reference without calling stop on it.
	 */
	public final void applyLocale(boolean languageSelectorWasLaunched) {
		synchronized(lock) {
			if (languageSelectorWasLaunched) {
				fillLanguages();
				screens.showScreen(Screen.LANGUAGE, true);
			}
			else {
				screens.showScreen(Screen.MAIN, true);
			}
			session.setConnection(null);
		}
	}
	
	/**
	 * Fills the language list anew with the languages loaded, as the first start and Settings
	 * show it.
	 */
	public final void fillLanguages() {
		// Options are rebuilt from getNames, but the selection index comes from getFileNames, so
		// both vectors must list the languages in the same order. For example, locale "de" with
		// file names "en.lang" and "de.lang" selects index 1; with no match the first entry stays
		// selected.
		ChoiceField languageMenu = (ChoiceField)screens.getPanel(Screen.LANGUAGE).getContent().getItem("language");
		languageMenu.getOptions().removeAll();
		LanguageUpdater languageUpdater = session.getLanguageUpdater();
		Vector names = languageUpdater.getNames();
		Enumeration storedLanguages = names.elements();
		while (storedLanguages.hasMoreElements()) {
			String entry = (String)storedLanguages.nextElement();
			languageMenu.getOptions().addItem(entry, null);
		}			
		String localeCode = Preferences.getLocale().toLowerCase();
		int selection = 0;
		int index = 0;
		Vector fileNames = languageUpdater.getFileNames();			
		Enumeration files = fileNames.elements();
		while(files.hasMoreElements()) {
			String file = (String)files.nextElement();
			file = file.toLowerCase();
			if (file.indexOf(localeCode) >= 0) {
				selection = index;
				break;
			}
			++index;
		}
		languageMenu.setSelectedIndex(selection);
	}
	
	/**
	 * Marks the overlay as pending, shows the connection-lost notice with display code 3, then
	 * suspends the connection, which reconnect resumes. A connection must exist when this is
	 * called.
	 */
	public final void onConnectionLost() {
		synchronized(lock) {
			alertDispatcher.setPending(true);
			AccountsNotice connectionLostNotice = new AccountsNotice("connectionlost", "CONNECTION_LOST", 3, mainView, null);
			alertDispatcher.show(connectionLostNotice);
			session.getConnection().setSuspended(true);
		}
	}
	
	/**
	 * The session's started flag keeps repeated reconnect attempts from stacking notices: the
	 * first call shows the notice with its progress bar and sets the flag, and onReconnected
	 * clears it.
	 */
	public final void onReconnecting() {
		synchronized(lock) {
			if (!session.isStarted()) {
				AccountsNotice reconnectingNotice = new AccountsNotice("reconnecting", translator.getString("%TXT_RECONNECT1%"), translator.getString("%TXT_RECONNECT2%"), "info", 4, mainView, null);
				IconItem progressBar = new IconItem("test", 20, mainView);
				progressBar.setImage(translator.getImage("progress"));
				// The bar is sized to the notice's inner width before it is added, then the
				// notice's width is applied again.
				progressBar.setWidth(reconnectingNotice.getInnerWidth());
				reconnectingNotice.add(progressBar);
				reconnectingNotice.setWidth(reconnectingNotice.getWidth());
				alertDispatcher.show(reconnectingNotice);
				session.setStarted(true);
			}
		}
	}
	
	/**
	 * Clearing the started flag lets the next onReconnecting show its notice again.
	 */
	public final void onReconnected() {
		synchronized(lock) {
			session.setStarted(false);
			alertDispatcher.setPending(true);
		}
	}
	
	/**
	 * Undoes onConnectionLost: the lost state is cleared and the suspended connection resumes
	 * sending, so its own recovery runs again.
	 */
	public final void reconnect() {
		synchronized(lock) {
			screens.setDisconnected(false);
			session.getConnection().setSuspended(false);
		}
	}
	
	/**
	 * Signs out every account, then sends a fresh login for the current user account. In mode 1
	 * the queue is cut to its head request first: a queue holding A, B and C keeps only A before
	 * the login request is issued.
	 */
	public final void onRelogin() {
		synchronized(lock) {
			signOutAll();			
			Login conn = session.getConnection();
			if (conn.getMode() == 1) {
				Hashtable req = conn.peekRequest();
				conn.clearQueue();
				conn.enqueue(req);
			}
			conn.loginRequest(session.getCurrentAccount());
			Notification reloginNotice = new Notification("relogged", translator.getString("%TXT_RELOGGED%"), "info", mainView, null, alertDispatcher);
			alertDispatcher.show(reloginNotice);
		}
	}
	
	/**
	 * The login screen is shown before the connection is stopped. A missing connection is skipped,
	 * so a second call does no harm.
	 */
	public final void logOff() {
		synchronized(lock) {
			screens.showScreen(Screen.LOGIN, true);			
			Login connection = session.getConnection();
			if (connection != null) {
				connection.stop(true);			
				session.setConnection(null);
			}					
		}
	}
	
	/**
	 * Replaces the connection with a new mode-1 Login that reports back to this handler, then
	 * queues each of the session's pending actions on it in their stored order.
	 */
	public final void resumeSession() {
		synchronized (lock) {
			signOutAll();
			session.setConnection(new Login(session, 1, this));
			Vector pendingActions = session.getPendingActions();
			Enumeration actions = pendingActions.elements();
			while (actions.hasMoreElements()) {
				Hashtable data = (Hashtable)actions.nextElement();
				session.getConnection().enqueue(data);
			}
			screens.refreshSoftKeys();
		}
	}
	
	/**
	 * Sets sync mode and last-login time to -1. This does not trigger the first-login branch of
	 * command 0, which tests for 0, and it makes command 0 skip sendTargeting. No lock is taken
	 * here.
	 */
	public final void resetSettings() {
		SettingsStore settings = session.getSettings();
		settings.setSyncMode((byte) -1);
		settings.setLastLoginTime(-1L);
		settings.saveSettings();
	}
	
	public final void pauseScreen() {
		synchronized (lock) {
			screens.getHeader().pause();
		}
	}
	
	public final void resumeScreen() {
		synchronized (lock) {
			screens.getHeader().resume();
		}
	}
	
	/**
	 * The gate before the switch works like this. Command 20 on a known network skips it, because
	 * 20 creates the account. Otherwise, on a known network the account must exist and be enabled,
	 * or the event is dropped. On an unknown network only commands 15, 25, 35 and 39, or the
	 * "MASTER" network, go on, with contact left null.
	 */
	public final void handleCommand(int command, String user, String network, Hashtable data) {
		synchronized(this.lock) {			
			// Unrecognized names come back as Network.unknown, which is the value the gate below
			// tests.
			final Network net = Network.findNetwork(network);
			Contact contact = null;		
			if (command != 20 || net == Network.unknown) {
				if (net != Network.unknown) {
					contact = this.session.findSession(user, net);
					if (contact == null) {
						return;
					}				
					if (!contact.isEnabled()) {					
						// For example, an account logged out by signOut(account, true) sits at
						// status 4 and disabled; command 1 moves it to status 3 so it can be
						// started again, and still returns.
						if (command == 1 && contact.getStatus() == 4) {
							contact.setStatus(3);
							screens.refreshSoftKeys();
						}
						return;
					}				
				}
				else if (command != 15 &&
						 command != 35 &&
						 command != 39 &&
						 !network.equals("MASTER") && 
						 command != 25) {
					return;				
				}
			}
			switch (command) {			
			// Command 0 is a successful login. For "MASTER" it brings the user account online and
			// runs the first-login setup; for an account on a known network it marks that account
			// connected.
			case 0:
				if (network.equals("MASTER")) {
					final UserAccount master = this.session.getCurrentAccount();
					master.setOnline(true);
					master.setBusy(false);
					SettingsStore settings = this.session.getSettings();
					// A last-login time of 0 marks the first login. It is stamped with the current
					// time and sync mode 0, so targeting can be sent now and on later logins.
					if (settings.getLastLoginTime() == 0L) {
						settings.setLastLoginTime(System.currentTimeMillis());
						settings.setSyncMode((byte) 0);
					}
					settings.saveSettings();
					this.session.getConnection().surveyRequest(master);					
					// Targeting goes out only when sync mode is not -1 and a positive age was
					// stored by command 25.
					if (settings.getSyncMode() != -1 && settings.getTargetAge() > 0) {
						this.session.getConnection().sendTargeting(settings.getTargetAge(), settings.getTargetGender(), settings.getRating());
					}
					this.session.getSettings().load();
					this.screens.showContacts();
					RecentChats.getInstance().loadRecentChats(master);
					// offer the conversion only when a Facebook account exists and no fbConnect account does
					Contact fbAccount = null;
					// For example, accounts [facebook, other] offer conversion for the facebook
					// account. If an fbConnect account appears anywhere, the loop ends with null
					// and nothing is shown, because a Facebook account after it is never reached
					// and one before it is cleared.
					for (int f=0; f < accounts.size(); f++) {
						Contact acc = (Contact)accounts.elementAt(f);
						if (Network.facebook.toString().toLowerCase().equals(acc.getServiceName().toLowerCase())) {
							fbAccount = acc;
						}
						else if (acc.getNetwork() == Network.fbConnect) {
							fbAccount = null;
							break;
						}
					}
					if (fbAccount != null) {
						showFacebookConnect(fbAccount, translator.getString("%TXT_FBCONNECT_CONVERT%"));
					}
					break;
				}
				{
					// Reached only for an account on a known network, so contact is set. Status 2
					// is the value command 39 later requires before it offers Facebook Connect.
					contact.setValid(true);
					contact.setStatus(2);
					UserAccount master = this.session.getCurrentAccount();
					// Without a user account a temporary one is created, which also sends an
					// account-creation request.
					if (master == null) {
						master = createTempMaster();					
					}
					// Both status requests may go out: first to match the master's presence with
					// the account's own status message, then, for an inactive account, to send the
					// master's away message.
					if (master != null && contact.getPresence() != master.getPresence()) {
						this.session.getConnection().statusMessageRequest(contact, master.getPresence(), contact.getStatusMessage());
					}
					if (master != null && !contact.isActive() && master.hasAwayMessage()) {
						this.session.getConnection().statusMessageRequest(contact, master.getPresence(), master.getAwayMessage(false));
					}
					contact.setEnabled(true);
					((CommandHandler)this.session.getCommandHandler()).onAccountConnected(contact);
					this.screens.refreshSoftKeys();
					MessengerApp.getInstance().getSettings().saveSettings();
					// Lifestream is enabled only when the global setting, the network's auth
					// requirement and the manager's per-account flag all agree.
					if (this.session.getSettings().isLifestreamEnabled() && contact.getNetwork().isAuthRequired() && LifestreamManager.getInstance().isEnabled(contact)) {
						this.session.getConnection().enableLifestream(contact, true, LifestreamManager.getInstance().getLimit());
					}
				}
				break;
				
			// Command 1 is a disconnect. With an account it may retry or tear the account down;
			// with no account (the "MASTER" network) it takes every account offline, unless the
			// user account is busy.
			case 1: {
				UserAccount master = this.session.getCurrentAccount();
				String reason = (String)data.get("reason");				
				if (contact != null) {
					boolean isSessionDead = true;
					// Status 1 is set by command 20 while a login is in progress. A saved password
					// gets exactly one retry with its first letter lower-cased. For example,
					// "Secret" is retried as "secret". A second failure finds 's',
					// decapitalizePassword returns null, and the session is treated as dead.
					if (contact.getPassword() != null && contact.getStatus() == 1) {
						isSessionDead = !reconnectAccount(contact);
					}					
					if (isSessionDead) {
						signOut(contact, false);
						((CommandHandler)this.session.getCommandHandler()).onAccountCancelled(contact);
						String msg;
						// For example, when the user account is offline and this is the session
						// whose login was requested, the failure is taken as bad credentials: the
						// session is removed, the server connection closed and the accounts screen
						// shown. Otherwise a plain disconnect message names the account and any
						// reason.
						if ((master != null && master.isOnline()) || !contact.equals(this.session.getRequestedSession())) {
							msg = translator.getString("%TXT_DISCONNECTED%") + "\n" +
										translator.getString("%TXT_ACCOUNT%") + ": " + contact.getUsername() + " (" + contact.getNetwork().toString() + ")" +
									(reason != null ? "\n" + reason : "");
						}
						else {
							this.session.removeSession(contact);
							if (master != null) {
								this.session.getConnection().removeLoginRequest(contact);
							}
							this.session.closeServerConnection();
							screens.showScreen(Screen.ACCOUNTS, false);
							msg = translator.getString("%TXT_WR_CRED%");							
						}
						final AccountsNotice dcNotice = new AccountsNotice("disconnected", translator.getString("%TXT_ALERT%"), msg, "warning", 0, mainView, contact);
						alertDispatcher.show(dcNotice);
					}
					break;
				}
				// Command 0 for "MASTER" clears the busy flag, so it is set only between events;
				// while it is set, a master disconnect is ignored here.
				if (master != null && !master.isBusy()) {					
					master.setOnline(false);
					signOutAll();
					final AccountsNotice dcNotice = new AccountsNotice("disconnected", translator.getString("%TXT_ALERT%"),
							translator.getString("%TXT_DISCONNECTED%") + "\n " + (reason != null ? "\n" + reason : ""), "warning", 0, mainView, contact);
					alertDispatcher.show(dcNotice);
				}
				break;
			}
				
			// Command 2 changes the contact list. A missing action defaults to "add"; unknown
			// actions do nothing.
			case 2: {
				if (contact != null) {
					String action = (String)data.get("action");
					if (action == null) {
						action = "add";
					}
					if (action.equals("update")) {
						String contactID = (String)data.get("user");
						// A missing user, or one equal to the account's own username ignoring
						// case, updates the account's own profile. The contact lookup below can
						// still run for the same event.
						if (contactID == null || contactID.toLowerCase().equals(contact.getUsername().toLowerCase())) {
							contact.setScreenName((String)data.get("screen"));
							if (contact.getScreenName() != null && contact.getScreenName().length() > 0) {							
								if (contact.getNetwork().isFbConnectAlt()) {
									this.session.getScreenManager().getAccountManager().updateAccount(contact);
									if (this.session.getSettings().isLifestreamEnabled()) {
										LifestreamManager.getInstance().updateSessionTitle(contact);
									}
								}
								this.session.updateDisplayName();
							}	
							Presence presence = Presence.parse((String)data.get("status"));
							if (presence == Presence.ONLINE) {
								// A "bi" value of "true" turns ONLINE into BUSY.
								boolean busy = "true".equals(data.get("bi"));
								if (busy) {
									presence = Presence.BUSY;
								}
							}
							contact.setPresence(presence);
							String accountStatus = (String)data.get("cs");
							// A missing "cs" is turned into an empty string, so the away-message
							// update below clears the master's message; a present one is also
							// stored on the account.
							if (accountStatus == null) {
								accountStatus = "";
							}
							else {
								contact.setStatusMessage(accountStatus);
							}
							UserAccount master = this.session.getCurrentAccount();
							if (master != null && contact.getNetwork().acceptsRole(presence) && contact.isActive()) { 
								master.setAwayMessage(accountStatus, false);
							}
							
							String pictureUrl = (String)data.get("dp");
							// Picture URLs of 10 characters or fewer are ignored. A longer one
							// replaces the profile picture only when none is loaded yet, or always
							// for fbConnect accounts.
							if (pictureUrl != null && pictureUrl.length() > 10) {
								final ProfileForm picForm = (ProfileForm)screens.getPanel(Screen.PROFILE).getContent().getItem("picture");
								if (picForm.getPicture() == null ||
									Network.fbConnect.equals(contact.getNetwork())) {
									picForm.setPictureUrl(pictureUrl);
								}	
							}
						}
						ChatEntry updatedEntry;
						// The contact must already be listed; applyContactUpdate runs before
						// onPresenceChanged, which receives the presence from before the update.
						if (contactID != null && (updatedEntry = contacts.findItem(contactID, contact)) != null) {
							Presence oldPresence = updatedEntry.getPresence();
							applyContactUpdate(updatedEntry, data);
							((CommandHandler)this.session.getCommandHandler()).onPresenceChanged(updatedEntry, oldPresence, contact);
						}
					}				
					else if (action.equals("add")) {
						String contactID = (String)data.get("user");
						final ChatEntry newEntry = this.session.getContactList().findItem(contactID, contact);
						// An entry already in the list is left as it is; a new one is created and
						// added through applyContactUpdate.
						if (newEntry == null) {
							applyContactUpdate(new ChatEntry(contact, (String)data.get("user")), data);
						}
					}
					else if (action.equals("del")) {
						String contactID = (String)data.get("user");
						final ChatEntry curEntry = this.session.getContactList().findItem(contactID, contact);
						if (curEntry != null) {
							// Only the entry's notification is removed here; the entry itself
							// stays in the contact list.
							this.session.removeNotification(curEntry);
						}
					}
					else if (action.equals("new")) {
						// The notice carries a ChatEntry for the requesting user, so the alert's
						// handler knows whom to accept or refuse.
						ChatEntry requester = new ChatEntry(contact, (String)data.get("user"));
						requester.setScreenName((String)data.get("screen"));
						final AccountsNotice alert = new AccountsNotice("new", translator.getString("%TXT_NEW_USER%"), 
								(String)data.get("user") + " " + translator.getString("%TXT_USERREQUEST%"), "question", 1, mainView, requester);
						alertDispatcher.show(alert);
					}	
				}
				break;
			}
				
			// Command 3 is an incoming message. isSameUser drops echoes of the account's own user
			// even when only one side carries an "@host" part.
			case 3: {
				String chatUser = (String)data.get("from");
				if (isSameUser(chatUser, contact.getUsername())) {
					break;
				}
				ChatEntry fromContact = contacts.findItem(chatUser, contact);
				// Messages from unlisted senders are dropped only when the network hides status
				// and the ignore-unknown setting is on.
				if (fromContact == null && contact.getNetwork().isHiddenStatus() && this.session.getSettings().isIgnoreUnknown()) {
					break;
				}
				String chatRoom = (String)data.get("room");
				Conversation conversation = null;
				// The conversation is looked up by room id first, then by sender, and created only
				// if both fail. It is keyed by the room when there is one and titled with the
				// sender's display name when the sender is known.
				if (chatRoom != null) {
					conversation = screens.findChatSession(contact, chatRoom);
				}
				if (conversation == null) {
					conversation = screens.findChatSession(contact, chatUser);
				}					
				if (conversation == null) {
					conversation = screens.addChatSession((chatRoom != null ? chatRoom : chatUser), contact, fromContact == null ? chatUser : fromContact.getDisplayName());				
				}
				Object sender = fromContact == null ? chatUser : fromContact;				
				screens.appendMessage(conversation, (String)data.get("msg"), sender);
				// Unread marking and the sound or vibration notice happen only when the
				// conversation is not the current node or the canvas is hidden.
				if (conversation != screens.getContactTree().getCurrentNode() || !this.session.getCanvas().isShown()) {
					this.session.getNotifier().show(messageNotice);
					this.session.getNotifier().refresh();
					conversation.setUnread(true);
					if (fromContact != null) {
						conversation.getEntries().addElement(fromContact);
						fromContact.setUnread(true);
					}
				}
				if (fromContact != null) {
					// Any message from a known contact ends its typing time.
					fromContact.setTypingUntil(0L);
				}
				break;
			}
				
			case 4: {
				String fromID = (String)data.get("from");
				String mode = (String)data.get("mode");
				boolean active = true;
				if (mode != null) {
					active = mode.equals("on");
				}
				// Typing events from unlisted users, or naming the account's own user, are
				// ignored.
				ChatEntry typingContact = contacts.findItem(fromID, contact);
				if (typingContact != null) {
					if (!fromID.toLowerCase().equals(contact.getUsername().toLowerCase())) {
						Network sessionNetwork = contact.getNetwork();
						if (!sessionNetwork.isNotMsnProtocol()) {
							// Worked example: on a service where isNotMsnProtocol() is false, the
							// entry is typing for 5000 ms from now. Otherwise mode "on", or a
							// missing mode, stores -1, and any other mode stores 0. Events naming
							// the session's own user are ignored.
							typingContact.setTypingUntil(System.currentTimeMillis() + 5000L);
						}
						else {						
							typingContact.setTypingUntil(active ? -1L : 0L);
						}
					}
				}
				break;
			}
				
			// Command 5 is a login error for an account; it is reported only when no decapitalized
			// retry is left.
			case 5: {
				// no error is shown while a login retry with a lower-case password is still possible
				boolean canRetry = false;
				// decapitalizePassword has no side effect. This only decides whether to report the
				// failure; the retry itself is driven from command 1.
				if (contact.getPassword() != null && contact.getStatus() == 1) {
					canRetry = decapitalizePassword(contact) != null;
				}
				if (!canRetry) {
					final String errorReport = "Error: " + (String)data.get("error") + "\n" + 
						translator.getString("%TXT_ACCOUNT%") + ": " + contact.getUsername() + " (" + contact.getNetwork().toString() + ")";	
					((CommandHandler)this.session.getCommandHandler()).onAccountFailed(contact, errorReport);
				}
				break;
			}
				
			// Command 10 is a room membership change. A user name is required, and "original"
			// falls back to it for the conversation key and title.
			case 10: {
				String groupUser = (String)data.get("user");		
				final ChatEntry groupContact = contacts.findItem(groupUser, contact);
				String original = (String)data.get("original");				
				String chatRoom = (String)data.get("room");
				if (!groupUser.toLowerCase().equals(contact.getUsername().toLowerCase())) {
					if (original == null) {
						original = groupUser;
					}	
					// Rooms are found only by room id, not by member name. A missing room opens a
					// new conversation keyed by the room id or the original user.
					Conversation groupChat = null;
					if (chatRoom != null) {
						groupChat = screens.findChatSession(contact, chatRoom);
					}
					if (groupChat == null) {
						groupChat = screens.addChatSession((chatRoom != null ? chatRoom : original), contact, groupContact == null ? original : groupContact.getDisplayName());
					}
					ChatSession room = (ChatSession)groupChat.getModel();
					boolean refresh = false;						
					ComposeBox inputScreen = screens.getComposer();
					if (inputScreen.getContact() != null) {
						// The compose box is retargeted to the room when it is addressed to this
						// member, or when its conversation id equals the room id (or the room's peer
						// id when there is no id).
						refresh |= inputScreen.getContact().getAddress().equals(groupContact == null ? original : groupContact.getAddress());
					}
					else if (inputScreen.getConversationId() != null) {
						refresh |= inputScreen.getConversationId().equals(room.getId() == null ? room.getPeerId() : room.getId());
					}
					String groupAction = (String)data.get("action");
					String groupMessage = null;
					// A join produces a line only when addMember reports the member as new, so a
					// repeated join adds nothing. A leave produces a line every time and then
					// removes the member.
					if (groupAction.equals("joined")) {
						if (room.addMember(groupUser, chatRoom)) {
							groupMessage = (groupContact == null ? groupUser : groupContact.getDisplayName()) + " " + translator.getString("%TXT_JOINEDROOM%");
						}						
					}
					else if (groupAction.equals("left")) {
						groupMessage = (groupContact == null ? groupUser : groupContact.getDisplayName()) + " " + translator.getString("%TXT_LEFTROOM%");
						room.removeMember((String)data.get("user"));
					}
					if (refresh) {
						inputScreen.setTarget(contact, null, room.getId() == null ? room.getPeerId() : room.getId());
					}
					if (groupMessage != null) { 
						screens.appendMessage(room.getConversation(), groupMessage, null);
					}
					// The room conversation is opened for every event that passes the self check,
					// including unknown actions.
					screens.getContactTree().open(groupChat);
				}
				break;
			}
				
			// Command 12 is a nudge. The buzz notice fires even when the conversation is in view;
			// only the unread mark depends on focus.
			case 12: {
				Conversation nudgeChat = null;
				String nudgeUser = (String)data.get("from");
				final ChatEntry nudgeSender = contacts.findItem(nudgeUser, contact);
				String chatRoom = (String)data.get("room");
				if (!nudgeUser.toLowerCase().equals(contact.getUsername().toLowerCase())) {
					if (chatRoom != null) {
						nudgeChat = screens.findChatSession(contact, chatRoom);
					}
					if (nudgeChat == null) {
						nudgeChat = screens.findChatSession(contact, nudgeUser);
					}					
					if (nudgeChat == null) {
						nudgeChat = screens.addChatSession((chatRoom != null ? chatRoom : nudgeUser), contact, nudgeSender == null ? nudgeUser : nudgeSender.getDisplayName());
					}					
					screens.appendMessage(nudgeChat, (nudgeSender == null ? nudgeUser : nudgeSender.getDisplayName()) + " " + translator.getString("%TXT_SENTNUDGE%"), null); 
					if (nudgeChat != screens.getContactTree().getCurrentNode() || !this.session.getCanvas().isShown()) {
						nudgeChat.setUnread(true);
					}
					this.session.getNotifier().show(buzzNotice);
					this.session.getNotifier().refresh();
				}				
				break;
			}
				
			// Command 13 adds a group. A missing or empty id falls back to the display name, so a
			// group named "Work" with no id is stored under id "Work"; an id already known is left
			// unchanged.
			case 13: {
				String action = (String)data.get("action");
				if (action == null) {
					action = "add";
				}
				if (action.equals("add")) {
					String displayName = (String)data.get("name");
					String groupID = (String)data.get("id");
					if (groupID == null || groupID.length() == 0) {
						groupID = displayName;
					}
					if (contact.findIdName(groupID) == null) {
						contact.addIdName(new IdNamePair(groupID, displayName));
					}
				}
				break;
			}
				
			case 14: {
				// Only picture changes of type "3" with a URL longer than 10 characters are
				// handled.
				if ("3".equals(data.get("type"))) {
					String changedUser = (String)data.get("user");				
					String newPicUrl = (String)data.get("file");
					if (changedUser != null && newPicUrl != null && newPicUrl.length() > 10) {
						// For the account's own user the picture is set only if the profile form
						// is still empty, and processing stops there.
						if (changedUser.toLowerCase().equals(contact.getUsername().toLowerCase())) {
							final ProfileForm picForm = (ProfileForm)screens.getPanel(Screen.PROFILE).getContent().getItem("picture");
							if (picForm.getPicture() == null) {
								picForm.setPictureUrl(newPicUrl);
							}
							break;
						}					
						final ChatEntry record = contacts.findItem(changedUser, contact);
						if (record != null) {
							record.setPictureUrl(newPicUrl);
							final FormItem profilePanel = screens.getPanel("profile");
							final ProfileForm picForm = (ProfileForm)profilePanel.getItem("picture");
							// The open profile form is refreshed only when it shows this same
							// entry.
							if (picForm.getBuddy() == record) {
								picForm.setPictureUrl(record.getPictureUrl());
							}
						}
					}
				}
				break;
			}
				
			// Command 15 is a system message. It needs no account, so the gate lets it through on
			// unknown networks.
			case 15: {
				final AccountsNotice alert = new AccountsNotice("system", translator.getString("%TXT_ALERT%"), (String)data.get("message"), "warning", 
						0, mainView, null);
				alertDispatcher.show(alert);
				break;
			}
				
			// Command 16 is a status-message change. The message is unescaped before it is stored,
			// and both the account (and the master's away message) and a matching contact entry
			// may be updated by the same event.
			case 16: {
				String changedUser = (String)data.get("user");
				String statusMessage;
				if (changedUser != null && changedUser.toLowerCase().equals(contact.getUsername().toLowerCase()) && (statusMessage = (String)data.get("msg")) != null) {
					String unescaped = TextUtil.unescape(statusMessage);
					contact.setStatusMessage(unescaped);					
					if (this.session.getCurrentAccount() != null) { 
						this.session.getCurrentAccount().setAwayMessage(unescaped, false);
					}
				}
				ChatEntry contactItem;
				if (changedUser != null && (contactItem = contacts.findItem(changedUser, contact)) != null
						&& (statusMessage = (String)data.get("msg")) != null) {
					contactItem.setStatusMessage(TextUtil.unescape(statusMessage));
				}
				screens.refreshSoftKeys();			
				break;
			}
				
			case 17: {
				// The account is stored in the event data because the invitation notice is given
				// the whole table to act on.
				data.put("session", contact);
				String changedUser = (String)data.get("user");
				ChatEntry contactItem = contacts.findItem(changedUser, contact);
				String statusMessage = (String)data.get("msg");
				// An empty message is replaced by the translated join-conference text, and a known
				// contact is shown by display name instead of id.
				if (statusMessage.equals("")) {
					statusMessage = translator.getString("%TXT_JOIN_CONFERENCE%");
				}			
				if (contactItem != null) {
					changedUser = contactItem.getDisplayName();
				}
				final AccountsNotice invite = new AccountsNotice("invitation", translator.getString("%TXT_INVITATION%"), 
						changedUser + ":\n" + statusMessage, "question", 1, mainView, data);
				alertDispatcher.show(invite);
				break;
			}
				
			// Command 18 follows command 3, except that the message is history: it is appended
			// with the timestamp parsed from "time" as a long.
			case 18: {
				String chatUser = (String)data.get("from");
				if (isSameUser(chatUser, contact.getUsername())) {
					break;
				}
				ChatEntry fromContact = contacts.findItem(chatUser, contact);
				if (fromContact == null && contact.getNetwork().isHiddenStatus() && this.session.getSettings().isIgnoreUnknown()) {
					break;
				}
				String chatRoom = (String)data.get("room");
				Conversation conversation = null;
				if (chatRoom != null) {
					conversation = screens.findChatSession(contact, chatRoom);
				}
				if (conversation == null) {
					conversation = screens.findChatSession(contact, chatUser);
				}					
				if (conversation == null) {
					conversation = screens.addChatSession((chatRoom != null ? chatRoom : chatUser), contact, fromContact == null ? chatUser : fromContact.getDisplayName());				
				}
				Object sender = fromContact == null ? chatUser : fromContact;
				long time = Long.parseLong((String)data.get("time"));
				screens.appendHistoryMessage(conversation, (String)data.get("msg"), sender, time);
				if (conversation != screens.getContactTree().getCurrentNode() || !this.session.getCanvas().isShown()) {
					this.session.getNotifier().show(messageNotice);
					this.session.getNotifier().refresh();
					conversation.setUnread(true);
					if (fromContact != null) {
						conversation.getEntries().addElement(fromContact);
						fromContact.setUnread(true);
					}
				}
				if (fromContact != null) {
					fromContact.setTypingUntil(0L);
				}
				break;
			}
				
			// Command 19 stores sign-up details; a newsletter value of "1" means subscribed.
			case 19: {
				String signUpEmail = (String)data.get("email");
				boolean subscribed = ((String)data.get("newsletter")).equals("1");
				UserAccount master = this.session.getCurrentAccount();
				if (master != null) {
					master.setEmail(signUpEmail);
					master.setNewsletter(subscribed);
				}
				break;
			}
				
			// Command 20 starts a login. Any pending session timer is cancelled, and the account
			// is found or created in status 1, the status that commands 1 and 5 check before a
			// password retry.
			case 20:
				if (this.session.getTimer() != null) {
					this.session.cancelTimer();
				}
				if (!network.equals("MASTER")) {
					Contact account = this.session.findSession(user, net);
					if (account == null) {
						// An account stored under the network's name and this user is taken out
						// and added again, so the existing object is reused rather than
						// duplicated.
						Contact existing = this.session.removeSessionByKey(net.toString(), user);
						account = existing == null ? new Contact(net, user) : existing;
						this.session.addSession(account);
					}
					account.setStatus(1);
					account.setEnabled(true);
					account.setHash((String)data.get("hash"));
				}
				break;
				
			// Command 22 renames an account; the account manager is updated so the accounts screen
			// shows the new id.
			case 22: {
				String oldUser = (String)data.get("user");
				String newUser = (String)data.get("newuser");
				Network service = Network.findNetwork((String)data.get("service"));
				Contact account;
				if (service != Network.unknown && oldUser != null && newUser != null
						&& (account = this.session.findSession(oldUser, service)) != null) {
					account.setUsername(newUser);
					// a screen name that was only the old id goes with it
					if (oldUser.equals(account.getScreenName())) {
						account.setScreenName(newUser);
					}
					this.session.getScreenManager().getAccountManager().updateAccount(account);
				}
				break;
			}
				
			// Command 23 lists a stored account. A new status-0 account is created when none is
			// found or its service name differs ignoring case, and an unknown network keeps the
			// raw service name.
			case 23: {
				String serviceName = (String)data.get("service");
				String accountUser = (String)data.get("user");
				Network service = Network.findNetwork(serviceName);
				Contact account;
				if ((account = this.session.findSession(accountUser, service)) == null
						|| !account.getServiceName().toLowerCase().equals(serviceName.toLowerCase())) {
					account = new Contact(service, accountUser);
					account.setStatus(0);
					if (service == Network.unknown) {
						account.setServiceName(serviceName);
					}
					this.session.addSession(account);
				}
				account.setAutoSignIn(data.get("signin").equals("true"));
				account.setValid(data.get("valid").equals("true"));
				break;
			}
				
			case 24: {
				// The status is upper-cased, so "ok" and "fail" are accepted; other values change
				// nothing.
				String status = ((String)data.get("status")).toUpperCase();
				String operation = (String)data.get("operation");
				if (status.equals("FAIL")) {
					String msg = (String)data.get("msg");
					// A failed "create" is ignored here. A failed "add_login" shows an error
					// notice. A failed "update_ea" reacts only to PASSWORD_LENGTH: it marks both
					// password fields with state 1, puts the error text on the first and reopens
					// the edit panel.
					if (!operation.equals("create")) {
						if (operation.equals("add_login")) {
							AccountsNotice errorNotice = new AccountsNotice("addlogin_error", "ADD_ERROR", 0, mainView, null);
							alertDispatcher.show(errorNotice);
							break;
						}
						if (operation.equals("update_ea")) {
							if (msg.equals("PASSWORD_LENGTH")) {
								screens.resetEditAccountForm(0);
								final FormItem passwordForm = screens.getSettingsPanel("edit_ralnerex");
								((AppContext)passwordForm.getItem("password")).setState(1);
								((AppContext)passwordForm.getItem("password2")).setState(1);
								((AppContext)passwordForm.getItem("password")).setErrorText(Preferences.getInstance().getString("%TXT_PASSWORD_LENGTH%"));
								screens.showSettingsPanel("settings_accounts", "edit_ralnerex");
							}
						}
					}
					break;
				}
				if (status.equals("OK")) {
					// A successful "remove_login" drops the matching account if present; a
					// successful "add_login" adds a status-0 account only if none exists.
					if (operation.equals("remove_login")) {
						String accountUser = (String)data.get("user");
						Network networkId = Network.findNetwork((String)data.get("service"));						
						Contact account = this.session.findSession(accountUser, networkId);
						if (account != null) {
							this.session.removeSession(account);
						}
						break;
					}
					if (operation.equals("add_login")) {
						String accountUser = (String)data.get("user");
						Network networkId = Network.findNetwork((String)data.get("service"));						
						if (this.session.findSession(accountUser, networkId) == null) {
							Contact account = new Contact(networkId, accountUser);
							account.setStatus(0);
							this.session.addSession(account);
						}
					}
				}
				break;
			}
				
			case 25: {
				// targeting data is sent as "1:<gender>;2:<age>"
				String targetId = (String)data.get("targetid");
				String age = "0";
				String gender = "";
				if (targetId != null && !"".equals(targetId)) {
					int genderIndex = targetId.indexOf("1:");
					if (genderIndex != -1) {
						// Worked example: "1:1;2:25" gives genderIndex 0 and gender "1", stored as
						// "F", then ageIndex 4 with no ";" after it, so age is "25". The age 25
						// lies in 1 to 99 and is saved.
						gender = targetId.substring(genderIndex + 2, targetId.indexOf(";", genderIndex));
						if (gender.equals("0")) {
							gender = "M";
						}
						else if (gender.equals("1")) {
							gender = "F";
						}
					}
					int ageIndex = targetId.indexOf("2:");
					if (ageIndex != -1) {
						int ageEnd = targetId.indexOf(";", ageIndex);
						if (ageEnd != -1) {
							age = targetId.substring(ageIndex + 2, ageEnd);
						}
						else {
							age = targetId.substring(ageIndex + 2);
						}
					}
					int targetAge = -1;
					try {
						targetAge = Integer.parseInt(age);
					} catch (NumberFormatException e) {}
					// Ages outside 1 to 99, or ones that fail to parse (left at -1), leave the
					// settings untouched.
					if (targetAge > 0 && targetAge < 100) {
						SettingsStore settings = this.session.getSettings();
						settings.setTargetAge(targetAge);
						settings.setTargetGender(gender);
						// Sync mode and last-login time go back to -1, as in resetSettings, so the
						// next command 0 does not resend targeting.
						settings.setSyncMode((byte) -1);
						settings.setLastLoginTime(-1L);
						settings.saveSettings();
					}
				}
				break;
			}
				
			case 27:
				handleFeedEntry(contact, data);
				break;
				
			// Command 32 records a last-chat time. A listed contact is updated only when the time
			// is newer, and the list is refreshed; an unlisted user is recorded by id.
			case 32: {
				String chatUser = (String)data.get("user");
				long time = Long.parseLong((String)data.get("time"));
				ChatEntry entry = contacts.findItem(chatUser, contact);
				if (entry != null) {
					RecentChats.getInstance().updateIfNewer(entry, time);
					RecentChats.getInstance().refreshChatList();
					break;
				}
				RecentChats.getInstance().recordLastChat(contact, chatUser, time);
				break;
			}
				
			case 35: {
				String status = (String)data.get("status");
				try {
					if ("success".equals(status)) {
						String type = (String)data.get("type");
						// Types other than "1" and "2" are ignored. Type "2" carries the image as
						// base64 text in "content_base64", decoded to bytes before it is handed
						// on.
						if ("1".equals(type) || "2".equals(type)) { // plain-text link or image
							String bannerUrl = (String)data.get("link");
							String bannerText = (String)data.get("text");
							String bannerId = (String)data.get("banner_id");
	
							Hashtable bannerData = new Hashtable();
							bannerData.put("type", type);
							bannerData.put("link", bannerUrl);
							bannerData.put("banner_id", bannerId);
	
							if ("1".equals(type)) {
								bannerData.put("text", bannerText);
								this.session.getBanners().onTextLoaded(bannerData);
							} else if ("2".equals(type)) {
								String bannerImage = (String)data.get("content_base64");
								byte[] bannerPng = Base64.decode(bannerImage.getBytes());
								this.session.getBanners().onImageLoaded(bannerPng, bannerData);
							}
						}
					}
					else {
						// A non-success status slows further banner refreshes.
						this.session.getBanners().throttleRefresh();
					}
				} catch (Exception e) {
					// a broken banner is skipped
				} finally {
					// The banner id is unregistered on every path, including exceptions and
					// ignored types.
					this.session.getBanners().unregisterBannerId((String)data.get("banner_id"));
				}
				break;
			}
				
			// Command 39 is an OAuth result. Status 0 does nothing, 200 may offer Facebook
			// Connect, and any other value shows a failure notice.
			case 39: {
				String accountUser = (String)data.get("user");
				String serviceName = (String)data.get("service");
				int status = Integer.parseInt((String)data.get("status"));
				switch (status) {
				case 0:
					break;
					
				case 200: {
					// With no account from the gate, both user and service are needed to look one
					// up.
					if (contact == null && (accountUser == null || serviceName == null)) {
						break;
					}
					final Network service = Network.findNetwork(serviceName);					
					Contact account = contact == null ? this.session.findSession(accountUser, service) : contact;
					// Only an account in status 2, set when command 0 connects it, gets the
					// permission prompt.
					if (account != null && account.getStatus() == 2) {	
						showFacebookConnect(account, translator.getString("%TXT_FBCONNECT_EXP_PERM%"));
					}
					break;
				}
					
				default:
					synchronized(lock) {
						AccountsNotice errorNotice = new AccountsNotice("oauth_error", translator.getString("%TXT_T_OAUTH%"), translator.getString("%TXT_OAUTH_FAILED%"),
								"warning",
								0, mainView, null);
						alertDispatcher.show(errorNotice);	
					}
					break;
				}				
				break;
			}
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Runs inside handleCommand's lock. Only "xml" content is parsed, and the string is encoded
	 * and then read back with the same charset name. If no listed name is supported, the platform
	 * default is used for both steps.
	 */
	private void handleFeedEntry(Contact contact, Hashtable data) {
		String encodedFeed = (String)data.get("content");
		String userName = (String)data.get("from");
		String contentType = (String)data.get("type");
		if (encodedFeed != null && "xml".equals(contentType)) {
			InputStreamReader reader = null;
			// use the first UTF-8 charset name the platform supports
			int i = 0;
			while (i < charsetNames.length) {
				byte[] b;
				try {
					b = encodedFeed.getBytes(charsetNames[i]);
					reader = new InputStreamReader(new ByteArrayInputStream(b), charsetNames[i]);
				} catch (UnsupportedEncodingException e) {
					++i;
					continue;
				}	
				break;
			}						
			if (reader == null) {
				byte[] b = encodedFeed.getBytes();
				reader = new InputStreamReader(new ByteArrayInputStream(b));
			}					
			XmlElement root = XmlParser.parse(reader);
			try { reader.close(); } catch (IOException e) { }
			// Only an "entry" root is turned into a feed item. Its "date" must parse as a long,
			// and the owner stays null when "from" is missing or not listed.
			if (root != null && "entry".equals(root.getName())) {
				Hashtable feedData = TextUtil.parseEntry(root);
				String id = (String)feedData.get("id");
				long date = Long.parseLong((String)feedData.get("date"));
				ChatEntry owner = userName != null ? contacts.findItem(userName, contact) : null;				
				FeedEntry feed = new FeedEntry(id, date, owner, contact, feedData);
				feed.setLiked("true".equals(feed.getAttribute("user_likes")));
				session.getLifestream().addFeedEntry(feed);
			}						
		}	
	}
	
	/**
	 * For example, "user@host" against "USER" gives at1 = 4 and at2 = -1; the product is negative,
	 * so "user" is compared with "user" and matches. Both sides with or without "@" compare whole
	 * strings ignoring case. An "@" at index 0 makes the product 0, which also compares whole
	 * strings.
	 */
	private static boolean isSameUser(String user1, String user2) {
		int at1 = user1.indexOf('@');
		int at2 = user2.indexOf('@');
		
		if (at1 * at2 >= 0) { // both or neither contain '@'
			return user1.toLowerCase().equals(user2.toLowerCase());
		}
		if (at1 > 0) { // only the first contains '@': compare its local part
			return user1.substring(0, at1).toLowerCase().equals(user2.toLowerCase());
		}
		// only the second contains '@': compare its local part
		return user1.toLowerCase().equals(user2.substring(0, at2).toLowerCase());
	}
	
	/**
	 * Returns null when the account is null, the password is empty or its first character is not
	 * upper-case; otherwise it returns a copy with that character lowered. Callers check
	 * getPassword() for null first. Nothing is stored here.
	 */
	private static String decapitalizePassword(Contact account) {
		String tempPassword = null;
		if (account != null) {
			StringBuffer sb = new StringBuffer(account.getPassword());
			if (sb.length() > 0) {
				char chPassword = sb.charAt(0);
				if (Character.isUpperCase(chPassword)) {
					sb.setCharAt(0, Character.toLowerCase(chPassword));
					tempPassword = sb.toString();
				}
			}
		}
		return tempPassword;
	}
	
	// retries the login with the first letter of the password in lower case
	private boolean reconnectAccount(Contact account) {
		String tempPassword = decapitalizePassword(account);
		if (tempPassword != null) {
			account.setPassword(tempPassword);
			final UserAccount master = session.getCurrentAccount();
			if (master != null) {
				session.getConnection().updateLoginRequest(account, session.getCurrentAccount(),  null);
				session.getConnection().loginNetworkRequest(account, session.getCurrentAccount().getPresence());
			} else {				
				int retry = account.getNetwork().getTimeout();
				if (retry > 0) {
					try { Thread.sleep(retry); } catch (InterruptedException e) { }
				}
				session.closeServerConnection();
				session.openSession(account);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Only fields present in the data overwrite the entry. An entry with no presence yet defaults
	 * to OFFLINE.
	 */
	private void applyContactUpdate(ChatEntry updatedEntry, Hashtable data) {
		String screen = (String)data.get("screen");
		if (screen != null) {
			updatedEntry.setScreenName(screen);
		}
		String blocked = (String)data.get("blocked");
		if (blocked != null) {
			updatedEntry.setBlocked(blocked.equals("true"));
		}
		String status = (String)data.get("status");
		if (status != null) {
			Presence presence = Presence.parse(status);
			if (presence == Presence.ONLINE) {
				boolean busy = "true".equals(data.get("bi"));
				if (busy) {
					presence = Presence.BUSY;
				}
			}
			updatedEntry.setPresence(presence);
		}
		else if (updatedEntry.getPresence() == null) {
			updatedEntry.setPresence(Presence.OFFLINE);
		}
		status = (String)data.get("cs");
		if (status != null) {
			updatedEntry.setStatusMessage(status);
		}
		String pictureUrl = (String)data.get("dp");
		if (pictureUrl != null && pictureUrl.length() > 10) {
			updatedEntry.setPictureUrl(pictureUrl);
		}
		String groupID = (String)data.get("group");
		if (groupID != null) {
			updatedEntry.setGroup(updatedEntry.getContact().findIdName(groupID));
		}
		// Group fallback: an unknown id, or a missing one, tries the group with id "". An empty id
		// already failed that lookup, so it is skipped. If still none, a default "" group with the
		// translated name is created on the account and used.
		if (updatedEntry.getGroup() == null) {
			if (groupID == null || groupID.length() != 0) {
				updatedEntry.setGroup(updatedEntry.getContact().findIdName(""));
			}
			if (updatedEntry.getGroup() == null) {
				IdNamePair defaultGroup = new IdNamePair("", this.translator.getString("%TXT_OCON%"));
				updatedEntry.getContact().addIdName(defaultGroup);
				updatedEntry.setGroup(defaultGroup);
			}
		}
		// The entry is added to the contact list, then put in the recent chats under the lock,
		// which re-enters when called from handleCommand.
		this.contacts.addItem(updatedEntry);					
		synchronized (this.lock) {
			RecentChats.getInstance().putChat(updatedEntry);
		}
	}
	
	/**
	 * Calls signOut without logout for each account, so accounts end at status 3; status-0
	 * accounts are skipped inside signOut.
	 */
	private void signOutAll() {
		Enumeration sessions = this.accounts.elements();
		while (sessions.hasMoreElements()) {
			Contact account = (Contact)sessions.nextElement();
			signOut(account, false);
		}		
	}	
	
	/**
	 * Logs the user account out and clears it without taking the lock. KO_MASTER_EXISTS, ignoring
	 * case, creates a temporary account in its place; any other code aborts the login.
	 */
	public final void onLoginError(String errCode) {
		if (session.getConnection() != null) {
			session.getConnection().logoutMaster();
		}
		session.setCurrentAccount(null);
		if (errCode != null && errCode.toUpperCase().equals("KO_MASTER_EXISTS")) {
			createTempMaster();
			return;
		}
		((CommandHandler)session.getCommandHandler()).abortEaLogin(true);
	}
	
	/**
	 * After the notice, the error text is also sent to the entry from the session's last message,
	 * prefixed with its account's screen name; a last message must exist.
	 */
	public final void onSendError(String msg) {
		synchronized(lock) {			
			final AccountsNotice errorNotice = new AccountsNotice("sendingerror", translator.getString("%TXT_SEND_FAILED%"), 
					translator.getString("%TXT_SEND_FAILED%") + ":" + msg, "warning", 7, mainView, null);
			alertDispatcher.show(errorNotice);
			ChatEntry entry = this.session.getLastMessage();
			session.getConnection().sendMessage(entry, entry.getContact().getScreenName() + ": " + msg);
		}
	}
	
	public final void hideCompose() {
		synchronized(lock) {
			ComposeForm composeScreen = (ComposeForm)screens.getPanel(Screen.COMPOSE).getContent();
			composeScreen.close();
		}
	}
	
	/**
	 * Closes the compose panel, then tells the last message's entry that sending was cancelled, in
	 * the same format as onSendError.
	 */
	public final void cancelCompose() {
		synchronized(lock) {
			ComposeForm composeScreen = (ComposeForm)screens.getPanel(Screen.COMPOSE).getContent();
			composeScreen.close();			
			ChatEntry entry = this.session.getLastMessage();			
			session.getConnection().sendMessage(entry, entry.getContact().getScreenName() + ": " + translator.getString("%TXT_SEND_CANCEL%"));
		}
	}
	
	/**
	 * contains uses equals, so a form registered twice is kept once.
	 */
	public final void addProxy(ProfileForm listener) {
		if (!this.proxyListeners.contains(listener)) {
			this.proxyListeners.addElement(listener);
		}
	}
	
	public final void addFileListener(ProfileForm listener) {
		if (!this.fileListeners.contains(listener)) {
			this.fileListeners.addElement(listener);
		}
	}
	
	/**
	 * The listener vector is copied outside the lock and the copy is notified inside it.
	 * "get_banner" goes straight to the banner manager with the whole response and returns.
	 */
	public final void handleFileResponse(byte[] data, Hashtable response) {
		ProfileForm[] listeners = null;
		final String command = (String)response.get("command");
		final String url = (String)response.get("url");		
		if (command.equals("retrieve_file")) {
			listeners = new ProfileForm[this.fileListeners.size()];
			this.fileListeners.copyInto(listeners);
		}
		else if (command.equals("proxy")) {
			listeners = new ProfileForm[this.proxyListeners.size()];
			this.proxyListeners.copyInto(listeners);
		}
		else if (command.equals("get_banner")) {
			session.getBanners().onImageLoaded(data, response);
			return;
		}
		synchronized(this.lock) {
			for (int i=0; i < listeners.length; i++) {
				ProfileForm listener = listeners[i];
				listener.loadPicture(data, url);
			}
		}
	}
	
	/**
	 * Sends the URL alone, with null data, to every file listener.
	 */
	public final void updateFileUrl(Hashtable response) {
		ProfileForm[] listeners = null;
		final String url = (String)response.get("url");
		listeners = new ProfileForm[this.fileListeners.size()];
		this.fileListeners.copyInto(listeners);		
		synchronized(this.lock) {
			for (int i=0; i < listeners.length; i++) {
				ProfileForm listener = listeners[i];
				listener.loadPicture(null, url);
			}
		}
	}
	
	public final void onInvalidBuddy(String error) {		
		synchronized(lock) {
			final AccountsNotice errorNotice = new AccountsNotice("invalidbuddy", translator.getString("%TXT_T_NOTADDBUDDY%"), 
					error != null ? error : translator.getString("%TXT_INVALIDENTRY%"), "warning", 0, mainView, null);
			alertDispatcher.show(errorNotice);
		}
	}
	
	/**
	 * Null or empty tips are ignored. The tip disappears by itself after 5000 ms, and only the
	 * show call needs the lock.
	 */
	public final void showTip(String tip) {
		if (tip == null || tip.length() == 0) {
			return;
		}
		Notification dykNotice = new Notification("dyk", tip, "info", mainView, null, alertDispatcher);
		dykNotice.setDuration(5000);
		dykNotice.setAutoDismiss(true);
		synchronized (lock) {
			alertDispatcher.show(dykNotice);
		}
	}
	
	/**
	 * The network selection must change before provider choices are rebuilt from it.
	 */
	public final void applyNetworks(String networks) {
		synchronized(lock) {
			Network.selectNetworks(networks);	
			session.refreshProviderChoices();			
		}
	}
	
	/**
	 * The notice body is a fixed markup string. The name line is "screen (user)" for fbConnect
	 * accounts that have a screen name, the plain user for other fbConnect accounts and
	 * Facebook-named services, and absent otherwise. The message is added last.
	 */
	private void showFacebookConnect(Contact account, String message) {
		final AccountsNotice connectNotice;
		alertDispatcher.setPending(true);
		connectNotice = new AccountsNotice("fbConnectRequired", translator.getString("%TXT_FBCONNECT_TITLE%"), "`ifacebook`+`iebuddy_icon`", "facebook",
				1, mainView, account);
		final TextItem title = connectNotice.getTextItem();
		title.setWidth(connectNotice.getWidth());
		title.setAnchor(1);
		String displayName = null;
		if (account.getNetwork() == Network.fbConnect) {
			if (account.getScreenName() != null && account.getScreenName().length() > 0) {
				displayName = account.getScreenName() + " (" + account.getUsername() + ")";
			}
			else {
				displayName = account.getUsername();
			}
		}
		else if (Network.facebook.toString().toLowerCase().equals(account.getServiceName().toLowerCase())) {
			displayName = account.getUsername();
		}
		if (displayName != null) {
			TextItem text = new TextItem("", displayName, mainView);						
			text.setAnchor(1);
			connectNotice.add(text);
		}
		connectNotice.add(new TextItem("", message, mainView));
		alertDispatcher.show(connectNotice);
	}
	
	/**
	 * Builds a user account from two random tokens drawn from one SecureRandom. The id carries the
	 * translator's "build" value as a prefix, and fixed profile values are filled in. The account
	 * becomes the session's current account, and an account-creation request is sent over the
	 * current connection, which must exist.
	 */
	private UserAccount createTempMaster() {
		final Random rnd = new SecureRandom();
		final String id = "J2ME" + translator.getValue("build") + "_" + new RandomToken(64, rnd).toString(32);
		final String secret  = new RandomToken(64, rnd).toString(32);
		final UserAccount master = new UserAccount(id, secret);
		master.setEmail("fake@mail.example");
		master.setGender('F');
		master.setBirthDay(1);
		master.setBirthMonth(1);
		master.setBirthYear(1800);
		session.setCurrentAccount(master);
		session.getConnection().createAccountRequest(master);
		return master;
	}
}
