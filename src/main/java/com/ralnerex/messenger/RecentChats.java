/*
 * Tracks recent chat entries and per-contact last-chat times for the signed-in account. Entries
 * live in an ItemList ordered by ChatItemComparator, and refreshChatList copies up to
 * MAX_RECENT_ENTRIES of them into the visible RecentChatList. Separately, lastChatTimes keeps the
 * latest time per contact and user; putChat applies it to incoming entries, and saveRecentChats
 * and loadRecentChats carry it through XML in the recentchats record store, tagged with the
 * account's username.
 */
package com.ralnerex.messenger;

import app.ui.ChatEntry;
import app.ui.ItemList;
import app.ui.ChatItem;
import app.ui.ChatItemComparator;
import app.ui.Contact;
import app.ui.ContactTree;
import app.ui.Conversation;
import app.ui.RecentChatList;
import app.ui.RecordStoreUtil;
import app.ui.Static;
import app.ui.XmlElement;
import app.ui.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RecentChats {
	public static RecentChats instance;

	public static RecentChats getInstance() {
		if (instance == null)
			instance = new RecentChats();
		return instance;
	}

	/**
	 * Maximum number of recents entries.
	 */
	private final static int MAX_RECENT_ENTRIES = 5;

	private final RecentChatList chatList;

	private final ItemList entries = new ItemList(
			new ChatItemComparator());

	/**
	 * Time of the last entry visited by refreshChatList; putChat rebuilds the list only for
	 * entries newer than it.
	 */
	private long lastChatTime;

	/**
	 * Contact ID to a table of user ID to Long time; created by the first putLastChatTime, so null
	 * means nothing is recorded.
	 */
	private Hashtable lastChatTimes;

	private RecentChats() {
		// Uses the static resources field, which the class's static block has already set.
		chatList = new RecentChatList(resources
				.getString("%TXT_MOST_RECENT_CHATS%"));
	}

	public final RecentChatList getChatList() {
		return chatList;
	}

	public final void addChat(final ChatEntry entry) {
		if (entry == null)
			return;
		updateIfNewer(entry, System.currentTimeMillis());
		refreshChatList();
	}

	public final void refreshChatList() {
		// The list is suspended while it is cleared and refilled, then resumed and notified once.
		chatList.setSuspended(true);
		chatList.clear();
		int size = 0;
		ChatEntry entry = (ChatEntry) entries.firstElement();
		while (entry != null) {
			lastChatTime = entry.getTime();
			if (entry.getTime() > 0) {
				chatList.addItem(entry);
				entry = (ChatEntry) entries.nextOf(entry);
			}
			// size counts loop passes, so at most MAX_RECENT_ENTRIES entries are added.
			if (++size >= MAX_RECENT_ENTRIES)
				break;
		}
		chatList.setSuspended(false);
		chatList.notifyChanged();
	}

	public final void setChatListUpdating(final boolean updating) {
		chatList.setSuspended(updating);
	}

	public final boolean updateIfNewer(final ChatEntry entry, final long time) {
		// Only a strictly newer time is applied, and removing then re-adding places the entry
		// again by the comparator; an entry at 100 given 90 returns false and keeps its place.
		if (time > entry.getTime()) {
			// sort
			entry.setTime(time);
			entries.remove(entry);
			entries.add(entry);
			return true;
		}
		return false;
	}

	private void putLastChatTime(final String accountID, final String userID,
			final long time) {
		if (lastChatTimes == null) {
			lastChatTimes = new Hashtable();
		}
		Hashtable table = (Hashtable) lastChatTimes.get(accountID);
		if (table == null) {
			table = new Hashtable(5);
			lastChatTimes.put(accountID, table);
		}
		final Long lastTime = (Long) table.get(userID);
		// Keeps the larger time: with 100 stored, 90 changes nothing and 120 replaces it.
		if (lastTime == null || (lastTime != null && time > lastTime.longValue())) {
			table.put(userID, new Long(time));
		}
	}

	public final void recordLastChat(final Contact contact,
			final String userID, final long time) {
		putLastChatTime(contact.getId(), userID, time);
	}

	public final void restoreLastChats(final Contact contact) {
		final Vector chatItems = new Vector(MAX_RECENT_ENTRIES);
		final Enumeration elements = entries.elements();
		while (elements.hasMoreElements()) {
			final ChatEntry entry = (ChatEntry) elements.nextElement();
			// Entries of other contacts are skipped, while the first matching entry with time 0
			// ends the scan.
			if (entry.getContact() != contact) {
				continue;
			}
			if (entry.getTime() == 0) {
				break;
			}
			chatItems.addElement(entry);
			if (chatItems.size() >= MAX_RECENT_ENTRIES) {
				break;
			}
		}
		for (int i = 0; i < chatItems.size(); i++) {
			final ChatEntry entry = (ChatEntry) chatItems.elementAt(i);
			// The times are recorded under the contact's ID and each entry's address.
			recordLastChat(contact, entry.getAddress(), entry.getTime());
		}
	}

	public final void putChat(final ChatEntry entry) {
		if (entry == null)
			return;
		boolean updated = false;
		// A recorded time for this contact and address goes through updateIfNewer, which also
		// reorders the entry; otherwise the entry is added unless already present.
		if (lastChatTimes != null) {
			final Hashtable table = (Hashtable) lastChatTimes.get(entry
					.getContact().getId());
			Long lastTime;
			if (table != null
					&& (lastTime = (Long) table.get(entry.getAddress())) != null) {
				updated = updateIfNewer(entry, lastTime.longValue());
			}
		}
		if (!updated && !entries.contains(entry))
			entries.add(entry);
		// The visible list is rebuilt only when this entry is newer than the last one it showed.
		if (entry.getTime() > lastChatTime) {
			refreshChatList();
		}
	}

	public final void dropChat(final ChatEntry entry) {
		removeEntry(entry, true);
	}

	public final void removeEntry(final ChatEntry entry, final boolean refresh) {
		entries.remove(entry);
		if (refresh)
			refreshChatList();
	}

	private XmlElement buildContactXml(final Contact contact) {
		// Null when no times are recorded for the contact; saveRecentChats then writes an empty
		// element instead.
		if (lastChatTimes == null)
			return null;
		final Hashtable table = (Hashtable) lastChatTimes.get(contact.getId());
		if (table == null)
			return null;
		final XmlElement xmlEntry = new XmlElement(contact.getId(), null, null);
		final Enumeration userIds = table.keys();
		while (userIds.hasMoreElements()) {
			final String userID = (String) userIds.nextElement();
			xmlEntry.addChild(buildChatXml(userID, String.valueOf((Long) table
					.get(userID))));
		}
		return xmlEntry;
	}

	/**
	 * Each chat becomes a contact element whose userID and lastChat attributes hold the user ID
	 * and the time as text.
	 */
	private static XmlElement buildChatXml(final String userID,
			final String timeStamp) {
		Hashtable attrs;
		(attrs = new Hashtable()).put("userID", userID);
		attrs.put("lastChat", String.valueOf(timeStamp));
		return new XmlElement("contact", null, attrs);
	}

	public final void saveRecentChats(final UserAccount account) {
		if (account == null)
			return;
		XmlElement root;
		(root = new XmlElement("recentchats", null, null)).setAttribute(
				"accountID", account.getUsername());
		XmlElement xmlContact = null;
		final Vector contacts = MessengerApp.getInstance()
				.getSessions();
		if (contacts == null)
			return;
		final Hashtable entryCounts = new Hashtable();
		for (int i = 0; i < contacts.size(); i++) {
			final Contact contact = (Contact) contacts.elementAt(i);
			// Recorded times are copied only for contacts whose status is not 2, yet every session
			// contact gets an element named by its ID.
			if (contact.getStatus() != 2) {
				xmlContact = buildContactXml(contact);
			} else {
				xmlContact = null;
			}
			if (xmlContact == null) {
				xmlContact = new XmlElement(contact.getId(), null, null);
			}
			root.addChild(xmlContact);
			// Only contacts listed here receive chats from entries below; entries of other
			// contacts are skipped.
			entryCounts.put(contact.getId(), new Integer(0));
		}
		final Enumeration elements = entries.elements();
		while (elements.hasMoreElements()) {
			final ChatEntry entry = (ChatEntry) elements.nextElement();
			final String contactId = entry.getContact().getId();
			final Object obj = entryCounts.get(contactId);
			if (obj != null) {
				int count = ((Integer) obj).intValue();
				// At most five entries per contact are written, in the order entries enumerates
				// them.
				if (count < 5) {
					xmlContact = root.getChild(contactId);
					final XmlElement xmlChat = buildChatXml(entry.getAddress(),
							String.valueOf(entry.getTime()));
					xmlContact.addChild(xmlChat);
					entryCounts.put(contactId, new Integer(++count));
				}
			}
		}
		RecordStoreUtil.saveRecords("recentchats", root.toString().getBytes());
	}

	public final void loadRecentChats(final UserAccount account) {
		if (account == null)
			return;
		final byte[] record = RecordStoreUtil.loadRecords("recentchats");
		if (record != null) {
			final XmlElement root = XmlParser
					.parse(new InputStreamReader(new ByteArrayInputStream(record)));
			if (root == null)
				return;
			final String accountID = root.getAttribute("accountID");
			// Data saved under another username is deleted rather than merged.
			if (!account.getUsername().equals(accountID)) {
				RecordStoreUtil.deleteStore("recentchats");
				return;
			}
			final Vector contacts = root.getChildren();
			if (contacts != null) {
				for (int i = 0; i < contacts.size(); i++) {
					XmlElement xmlContact = (XmlElement) contacts.elementAt(i);
					final String contactID = xmlContact.getName();
					final Vector chats = xmlContact.getChildren();
					if (chats != null) {
						for (int j = 0; j < chats.size(); j++) {
							try {
								final XmlElement xmlChat = (XmlElement) chats
										.elementAt(j);
								// Each saved chat becomes a last-chat time under the element's
								// name, the contact ID; a missing or non-numeric lastChat throws,
								// and only that chat is skipped.
								putLastChatTime(contactID,
										xmlChat.getAttribute("userID"),
										Long.parseLong(xmlChat
												.getAttribute("lastChat")));
							} catch (final Exception ex) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the unread mark on every chat item and re-adds the entry of each active chat window;
	 * every addChat rebuilds the list.
	 */
	public final void refreshUnreadChats() {
		ContactTree contactTree;
		if ((contactTree = MessengerApp.getInstance()
				.getScreenManager().getContactTree()) == null) {
			return;
		}

		final Enumeration elements = contactTree.getItems()
				.elements();
		while (elements.hasMoreElements()) {
			final Conversation conv = (Conversation) elements.nextElement();
			if (conv instanceof ChatItem) {
				final ChatItem chatItem = (ChatItem) conv;
				if (chatItem.isUnread()) {
					chatItem.setUnread(false);
				}
				if (chatItem.isActive()) {
					final Object formEntry = conv.getModel();
					if (formEntry instanceof ChatSession) {
						final ChatSession session = (ChatSession) formEntry;
						final ChatEntry entry = session.getBuddy();
						if (entry != null) {
							// addChat sets the current time when it is newer than the entry's own,
							// and rebuilds the visible list on each call.
							addChat(entry);
						}
					}
				}
			}
		}
	}

	static {
		Static.regClass(18);
		// resources must be set before the first constructor call; its declaration below has no
		// initializer, so the value set here is kept.
		initStatics();
	}

	/** Strings from the resource file. */
	private static Preferences resources;

	public static void initStatics() {
		resources = Preferences.getInstance();
	}
}
