package com.vivo.datashare.sport.query.stepImpl;

/**
 * Watches the step provider and reports today's count to one listener.
 */
public interface IStepObserver {
    boolean registerStepChange(OnStepChangeListener listener);

    void unRegisterStepChange();
}
