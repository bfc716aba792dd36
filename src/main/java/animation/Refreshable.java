package animation;

/**
 * Something a BinderCommand can restart by name.
 */
public interface Refreshable {
    void refresh();
}
