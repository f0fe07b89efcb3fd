package lib;

import java.util.Vector;

/**
 * Base of app.ui.Static. It keeps the indexes that classes registered when they were loaded, and
 * puts those classes' static state back to how it was at load time, by index, through clearStatics and
 * initStatics.
 */
public abstract class Stack {

    private final Vector registered;

    protected Stack(Vector registered) {
        this.registered = registered;
    }

    /** Runs the static initialisation of the class registered under this index again. */
    public abstract void initStatics(int index);

    /** Clears the public static fields of the class registered under this index. */
    public abstract void clearStatics(int index);

    /**
     * Clears and then initialises each registered class again, in the order the classes
     * registered.
     */
    public final void reset() {
        for (int i = 0; i < registered.size(); i++) {
            int index = ((Integer) registered.elementAt(i)).intValue();
            clearStatics(index);
            initStatics(index);
        }
    }
}
