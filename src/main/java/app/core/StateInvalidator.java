package app.core;

/**
 * Declares two calls for implementers, a boolean getCurrentState and a postInvalidate, with no
 * behaviour defined here.
 */
public interface StateInvalidator {
    boolean getCurrentState();
    void postInvalidate();
}
