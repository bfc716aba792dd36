package app.ui;

/**
 * An <code>Exception</code> subclass that notifies that a parsing error occured.
 * 
 */
public class ParseException extends WidgetException {

    /**
     * Carries only a message; no cause is attached.
     */
    public ParseException(String msg) {
        super(msg);
    }
}
