package lib;

/**
 * Looks up a class by name, as java.lang.Class.forName does; the app uses it to probe for optional APIs.
 */
public final class Class {

    private Class() {
    }

    public static java.lang.Class aorName(String name) throws ClassNotFoundException {
        return java.lang.Class.forName(name);
    }
}
