/*
 * Receives today's step count from the observer it is registered with.
 */
package com.vivo.datashare.sport.query.stepImpl;

public interface OnStepChangeListener {
    void onTodayStepChange(int step);
}
