package com.ralnerex.messenger;

import app.ui.ChatEntry;
import app.ui.ChatItem;
import app.ui.Contact;
import app.ui.Conversation;
import app.ui.ScrollBarItem;

import java.util.Vector;

/**
 * One open chat of an account: with a single peer, or a group chat once the server names its
 * room. Its chat node shows either the messages or the participant list.
 */
public final class ChatSession {
    private final Contact contact;
    private final String peerId;
    private String id;
    private String title;
    private final Vector participants = new Vector();
    private final Vector messages = new Vector();
    private final Vector participantItems = new Vector();
    private final Conversation conversation;

    /**
     * The peer id is the buddy address, or the room id of a chat that began in a room.
     */
    public ChatSession(String peerId, Contact contact, String title) {
        this.peerId = peerId;
        this.contact = contact;
        this.title = title;
        this.participants.addElement(peerId);
        this.participantItems.addElement(new ScrollBarItem("participants", "", MessengerApp.getInstance().getCommandHandler()));
        this.conversation = new ChatItem(this);
    }

    public final Contact getContact() {
        return this.contact;
    }

    /**
     * The room id, or null for a chat with one peer whose server room is not known.
     */
    public final String getId() {
        return this.id;
    }

    /**
     * The id the chat was opened with; requests without a room id go to this peer.
     */
    public final String getPeerId() {
        return this.peerId;
    }

    /**
     * The name the chat is shown under, e.g. the buddy's display name.
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * The peer's entry in the buddy list, or null when the peer is not a buddy.
     */
    public final ChatEntry getBuddy() {
        return MessengerApp.getInstance().getContactList().findItem(this.peerId, this.contact);
    }

    /**
     * The addresses of the other members.
     */
    public final Vector getParticipants() {
        return this.participants;
    }

    /**
     * A join names the room, if the chat had none. Returns true when the member is new.
     */
    public final boolean addMember(String address, String roomId) {
        if (this.id == null && roomId != null) {
            this.id = roomId;
        }
        if (this.participants.contains(address)) {
            return false;
        }
        this.participants.addElement(address);
        return true;
    }

    public final void removeMember(String address) {
        this.participants.removeElement(address);
    }

    /**
     * The chat lines, at most 30.
     */
    public final Vector getMessages() {
        return this.messages;
    }

    /**
     * The items the chat node shows instead of the messages while the participants are listed;
     * the first is the list text.
     */
    public final Vector getParticipantItems() {
        return this.participantItems;
    }

    public final Conversation getConversation() {
        return this.conversation;
    }
}
