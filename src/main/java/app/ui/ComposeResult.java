/*
 * Holds one UI event as four fields that are set once in the constructor. Nothing changes them
 * afterwards. The source tells a listener how to read the int type, so a listener dispatches on
 * getType with getSource in view. It casts data and payload by what that type carries.
 */
package app.ui;

/**
 * What a soft key, a menu entry, an item or the compose box reports to a ComposeListener.
 * <p>
 * With the MainScreen as source, the type is one of the command constants below (100 and up).
 * With an item as source, it is the item's own event code. With no source, it is a numeric
 * result: 2 to 9 from the compose box, 21 to 23 from the language download, 31 to 35 from the
 * emoticon download.
 * <p>
 * data is the text of a menu entry, or the value an item or a command carries; payload is the
 * object a command acts on, as the buddy of a contact menu.
 */
public final class ComposeResult {

    /**
     * The command codes run without gaps from 100 to 211, one each, with names in alphabetical
     * order. A listener tells them apart by value alone. A new command should take 212, because
     * inserting a name in order would shift every later code.
     */
    public static final int ABOUT = 100;
    public static final int ACCEPT = 101;
    public static final int ADD_ACCOUNT = 102;
    public static final int ADD_BUDDY = 103;
    public static final int ADD_COMMENT = 104;
    public static final int BACK = 105;
    public static final int BACK_TO_CONTACTS = 106;
    public static final int BANNER_BUTTON = 107;
    public static final int CANCEL = 108;
    public static final int CANCEL_ADD_ACCOUNT = 109;
    public static final int CANCEL_ADD_BUDDY = 110;
    public static final int CANCEL_BUDDY_CAMERA = 111;
    public static final int CANCEL_CAMERA = 112;
    public static final int CANCEL_EA_LOGIN = 113;
    public static final int CANCEL_EDIT_ACCOUNT = 114;
    public static final int CANCEL_EDIT_RALNEREX = 115;
    public static final int CANCEL_EMOTICON_DOWNLOAD = 116;
    public static final int CANCEL_FILE = 117;
    public static final int CANCEL_INVITE = 118;
    public static final int CANCEL_LANGUAGE = 119;
    public static final int CANCEL_SMS = 120;
    public static final int CANCEL_U = 121;
    public static final int CAPTURE_BUDDY_PICTURE = 122;
    public static final int CAPTURE_PICTURE = 123;
    public static final int CHANGE_LANGUAGE = 124;
    public static final int CHANGE_PICTURE = 125;
    public static final int CHECK_UPDATE = 126;
    public static final int CLOSE = 127;
    public static final int CLOSE_CHAT = 128;
    public static final int CLOSE_EMOTICONS = 129;
    public static final int CLOSE_FEED_ENTRY = 130;
    public static final int CLOSE_NOT_SUPPORTED = 131;
    public static final int CLOSE_OVERLAY = 132;
    public static final int CLOSE_PROFILE = 133;
    public static final int CLOSE_QUICKTEXTS = 134;
    public static final int CLOSE_SETTINGS = 135;
    public static final int COMPOSE_MESSAGE = 136;
    public static final int CONFIRM_ADD_ACCOUNT = 137;
    public static final int CONNECTION_TEST_FAILED = 138;
    public static final int DECLINE = 139;
    public static final int DELETE_BUDDY = 140;
    public static final int DOWNLOAD_EMOTICONS = 141;
    public static final int DOWNLOAD_IMAGE = 142;
    /**
     * The expanded header sends this with the MainScreen as source and the UserAccount as data.
     */
    public static final int EDIT_ACCOUNT = 143;
    public static final int EDIT_QUICKTEXTS = 144;
    public static final int EDIT_QUICKTEXT_ITEM = 145;
    public static final int EXIT = 146;
    public static final int EXPAND_GROUP = 147;
    public static final int FOLDER_UP = 148;
    public static final int GO_OFFLINE = 149;
    public static final int GOTO = 150;
    public static final int HELP = 151;
    public static final int HIDE_PARTICIPANTS = 152;
    public static final int INSERT_EMOTICON = 153;
    public static final int INVITE_BY_SMS = 154;
    public static final int LEFT = 155;
    public static final int LIKE = 156;
    public static final int LOAD_MORE_COMMENTS = 157;
    public static final int LOGIN = 158;
    public static final int LOGIN_NETWORK = 159;
    public static final int LOGOUT_ACCOUNT = 160;
    public static final int MINIMIZE = 161;
    public static final int OK = 162;
    public static final int OPEN_BANNER = 163;
    public static final int OPEN_CHAT = 164;
    public static final int OPEN_FILE = 165;
    public static final int OPEN_GENERAL_SETTINGS = 166;
    public static final int OPEN_MENU = 167;
    public static final int OPEN_MOBILE_SITE = 168;
    public static final int PICK_FILE = 169;
    public static final int REFRESH = 170;
    public static final int REMOVE_ACCOUNT = 171;
    public static final int REPORT_DEVICE = 172;
    public static final int RESTART = 173;
    public static final int RETRY = 174;
    public static final int RETRY_REQUESTS = 175;
    public static final int RIGHT = 176;
    public static final int RUN_SETUP = 177;
    public static final int SAVE_NETWORK_ACCOUNT = 178;
    public static final int SAVE_PRESENCE_ACCOUNT = 179;
    public static final int SAVE_RALNEREX_ACCOUNT = 180;
    public static final int SAVE_SETTINGS = 181;
    public static final int SELECT_PROVIDER = 182;
    public static final int SEND_INVITE = 183;
    /**
     * ChatItem reports its input line with this code and the line's text as data.
     */
    public static final int SEND_MESSAGE = 184;
    public static final int SEND_NUDGE = 185;
    public static final int SEND_QUICKTEXT = 186;
    public static final int SEND_SMS = 187;
    public static final int SHOW_ADD_BUDDY = 188;
    public static final int SHOW_CHAT_INPUT = 189;
    public static final int SHOW_EMOTICONS = 190;
    public static final int SHOW_FEED_ENTRY = 191;
    public static final int SHOW_INFO = 192;
    public static final int SHOW_INVITE = 193;
    public static final int SHOW_LANGUAGES = 194;
    public static final int SHOW_NOTICE = 195;
    public static final int SHOW_PARTICIPANTS = 196;
    public static final int SHOW_PROFILE = 197;
    public static final int SHOW_QUICKTEXTS = 198;
    public static final int SIGN_IN_SELECTED = 199;
    public static final int SIGN_OUT_ALL = 200;
    public static final int SIGN_OUT_SELECTED = 201;
    public static final int SKIP_SURVEY = 202;
    public static final int SMS_FAILED = 203;
    public static final int SMS_OFFLINE_BUDDY = 204;
    public static final int SMS_SENT = 205;
    public static final int START_CONNECTION_TEST = 206;
    public static final int SUBMIT_SURVEY = 207;
    public static final int TAKE_PHOTO = 208;
    public static final int TERMINATE = 209;
    public static final int TOGGLE_BLOCK = 210;
    /**
     * Keeping every command at 100 or above keeps them apart from item event codes such as the 1 a
     * CheckItem fires and the 11 a ChoiceField fires. It also keeps them apart from the numeric
     * results below 100.
     */
    public static final int UNLIKE = 211;

    /**
     * Null for a numeric result. A listener must check it before reading a small type, since 2
     * from the compose box and 2 from an item mean different things.
     */
    private final UiComponent source;
    private final int type;
    /**
     * May be null. CheckItem passes its getData() value, ChatItem the input text, and the header a
     * UserAccount, so its class depends on the type.
     */
    private final Object data;
    /**
     * Null unless the four-argument constructor was used.
     */
    private final Object payload;

    /**
     * Leaves payload null, which is the case for every event raised by the items shown here.
     */
    public ComposeResult(UiComponent source, int type, Object data) {
        this(source, type, data, null);
    }

    /**
     * Stores the references as given. With final fields and no setters, the event can be handed to
     * several listeners without any of them changing it.
     */
    public ComposeResult(UiComponent source, int type, Object data, Object payload) {
        this.source = source;
        this.type = type;
        this.data = data;
        this.payload = payload;
    }

    public final UiComponent getSource() {
        return this.source;
    }

    public final int getType() {
        return this.type;
    }

    public final Object getData() {
        return this.data;
    }

    public final Object getPayload() {
        return this.payload;
    }
}
