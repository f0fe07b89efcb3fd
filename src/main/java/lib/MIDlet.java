package lib;

/**
 * MIDP's MIDlet, as the app's MIDlet extends it.
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
