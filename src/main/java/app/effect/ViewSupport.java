/*
 * Lifecycle hooks and XML loading that the view manager calls on each effect support.
 */
package app.effect;

import org.w3c.dom.Element;

public interface ViewSupport {
    void onResume();

    void onPause();

    void onRest(boolean resting);

    void onSleep();

    void onVisibilityChanged(boolean visibility);

    void cleanUp();

    void loadViews(Element xmlTable);
}
