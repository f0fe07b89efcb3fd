package lib;

/**
 * MIDP's AlertType; the app reads its constants (ERROR, INFO, ...) through this name.
 */
public class AlertType extends javax.microedition.lcdui.AlertType {

    protected AlertType() {
    }
}
