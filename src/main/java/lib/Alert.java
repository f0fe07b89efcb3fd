package lib;

import javax.microedition.lcdui.Image;

/**
 * MIDP's Alert, as the app builds it.
 */
public class Alert extends javax.microedition.lcdui.Alert {

    public Alert(String title, String text, Image image, javax.microedition.lcdui.AlertType type) {
        super(title, text, image, type);
    }
}
