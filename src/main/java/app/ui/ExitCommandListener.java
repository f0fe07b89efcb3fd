package app.ui;

import com.ralnerex.messenger.AppMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Serves the out-of-memory alert. Exit ends the MIDlet. Download first asks the phone to open the
 * download site (the ResourceURL) and then ends the MIDlet, so the phone can go on with the download.
 */
public final class ExitCommandListener implements CommandListener {

    private final Command exitCommand;
    private final Command downloadCommand;

    public ExitCommandListener(Command exitCommand, Command downloadCommand) {
        this.exitCommand = exitCommand;
        this.downloadCommand = downloadCommand;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == downloadCommand) {
            try {
                AppMIDlet.getInstance().platformRequest(ServerConfig.getInstance().getResourceUrl());
            } catch (ConnectionNotFoundException ignored) {
            }
            AppMIDlet.getInstance().requestExit();
        } else if (command == exitCommand) {
            AppMIDlet.getInstance().requestExit();
        }
    }
}
