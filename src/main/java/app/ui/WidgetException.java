package app.ui;

/**
 * Thrown when a theme element cannot be turned into a widget.
 */
public class WidgetException extends Exception {

    public WidgetException(String msg) {
        super(msg);
    }
}
