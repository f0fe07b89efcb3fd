package lib;

/**
 * The app's threads. On this platform a plain java.lang.Thread does the work.
 */
public class Thread extends java.lang.Thread {

    public Thread() {
    }

    public Thread(Runnable target) {
        super(target);
    }

    /** The running thread; the app asks for it only on threads it started itself. */
    public static Thread CurrentThread() {
        return (Thread) currentThread();
    }
}
