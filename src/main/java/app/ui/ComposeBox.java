/*
 * A text entry screen that reports each user action to a ComposeListener as a ComposeResult with a
 * numeric code, then shows the screen it returns to. The mode field selects both the codes and the
 * text limit: setTarget gives mode 0 with 1024 characters, setReplyMode gives mode 1 with 8000,
 * and setMode gives mode 2 with 420. The target fields are set together with the mode and are read
 * back through the getters.
 */
package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

public final class ComposeBox extends TextBox implements CommandListener {
	private final Command sendCommand;
	private final Command sendAltCommand;
	private final Command backCommand;
	private Command emoticonCommand;
	private Command quickTextCommand;
	private ComposeListener composeListener;
	private Displayable returnScreen;
	private Ticker ticker;
	private int mode;
	private FeedEntry replyTarget;
	private Contact targetSession;
	private ChatEntry contact;
	private String conversationId;

	static {
		Static.regClass(33);
		initStatics();
	}

	public ComposeBox(ComposeListener composeListener, Displayable returnScreen) {
		// Starts in mode 0 with a 1024-character limit and no input constraints.
		super("Compose", null, 1024, 0);
		this.composeListener = composeListener;
		this.returnScreen = returnScreen;
		this.mode = 0;
		this.setCommandListener(this);
		Preferences prefs = Preferences.getInstance();
		// Send is added as two commands, of MIDP types OK and BACK, with the same label, and
		// commandAction treats both alike. The other three commands use type SCREEN with
		// priorities 2 to 4.
		this.sendCommand = new Command(prefs.getText("%TXT_SEND%"), 4, 1);
		this.sendAltCommand = new Command(prefs.getText("%TXT_SEND%"), 2, 1);
		this.emoticonCommand = new Command(prefs.getText("%TXT_INSERT_EMOTICON%"), 1, 2);
		this.quickTextCommand = new Command(prefs.getText("%TXT_INSERT_QUICKTEXT%"), 1, 3);
		this.backCommand = new Command(prefs.getText("%TXT_BACK%"), 1, 4);
		this.addCommand(this.sendCommand);
		this.addCommand(this.sendAltCommand);
		this.addCommand(this.backCommand);
		this.addCommand(this.emoticonCommand);
		this.addCommand(this.quickTextCommand);
		this.ticker = new Ticker("");
		this.setTicker(this.ticker);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Emoticon and quick text report codes 2 and 3 in every mode; the mode checks below match
		// neither command, so no second result is sent.
		if (command == emoticonCommand) {
			composeListener.handleEvent(new ComposeResult(null, 2, null));
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
		} else if (command == quickTextCommand) {
			composeListener.handleEvent(new ComposeResult(null, 3, null));
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
		}

		String text = this.getString();
		if (text == null) {
			text = "";
		}

		// Every backtick becomes an apostrophe; RenderCache marks icon tokens with backticks.
		text = text.replace('`', '\'');
		// Send reports the text with code 4, 6 or 8, and Back reports 5, 7 or 9, for modes 0, 1
		// and 2.
		if (this.mode == 0) {
			if (command == this.sendCommand || command == this.sendAltCommand) {
				composeListener.handleEvent(new ComposeResult(null, 4, text));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
			} else if (command == this.backCommand) {
				composeListener.handleEvent(new ComposeResult(null, 5, null));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
			}
		} else if (this.mode == 1) {
			if (command == this.sendCommand || command == this.sendAltCommand) {
				composeListener.handleEvent(new ComposeResult(null, 6, text));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
			} else if (command == this.backCommand) {
				composeListener.handleEvent(new ComposeResult(null, 7, null));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
			}
		} else if (this.mode == 2) {
			if (command == this.sendCommand || command == this.sendAltCommand) {
				composeListener.handleEvent(new ComposeResult(null, 8, text));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
			} else if (command == this.backCommand) {
				composeListener.handleEvent(new ComposeResult(null, 9, null));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
			}
		}

		// Runs after every command, whether or not the command was recognised.
		MessengerApp.getInstance().getCanvas().setFullScreenMode(true);
	}

	public final void appendText(String text) {
		// TextBox.setString throws IllegalArgumentException if the joined text exceeds the current
		// limit.
		this.setString(this.getString() + text);
	}

	public final void setTickerText(String text) {
		this.ticker.setString(text);
	}

	/**
	 * Reply mode clears the target, contact and conversation id, and raises the limit to 8000 characters.
	 */
	public final void setReplyMode(FeedEntry target) {
		// Only the reply target is kept, so getTargetSession, getContact and getConversationId
		// then return null.
		this.replyTarget = target;
		this.targetSession = null;
		this.contact = null;
		this.conversationId = null;
		this.mode = 1;
		this.setMaxSize(8000);
	}

	public final FeedEntry getReplyTarget() {
		return this.replyTarget;
	}

	public final void setTarget(Contact target, ChatEntry contact, String conversationId) {
		this.targetSession = target;
		this.contact = contact;
		this.conversationId = conversationId;
		// Clears the reply target so that getReplyTarget returns null in this mode.
		this.replyTarget = null;
		this.mode = 0;
		this.setMaxSize(1024);
	}

	public final String getConversationId() {
		return this.conversationId;
	}

	public final ChatEntry getContact() {
		return this.contact;
	}

	public final Contact getTargetSession() {
		return this.targetSession;
	}

	public final void setMode(int requestedMode) {
		// Lowering the limit makes TextBox cut any longer text already entered down to 420
		// characters.
		this.mode = 2;
		this.setMaxSize(420);
	}

	public static void initStatics() {
		String device = Preferences.getInstance().getValue("device");
		if (SplashCanvas.isPointerSupported()) {
			device.startsWith("nokia");
		}
	}
}
