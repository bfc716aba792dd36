/*
 * Contract for something advanced by elapsed milliseconds until it reports done.
 */
package app.ui;

public interface Tickable {

    boolean isDone();

    void tick(long millis);

}
