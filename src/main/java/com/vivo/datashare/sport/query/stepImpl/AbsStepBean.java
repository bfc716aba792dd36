package com.vivo.datashare.sport.query.stepImpl;

/**
 * One day's step count.
 */
public abstract class AbsStepBean {
    public abstract int getStep();

    public abstract String getDate();
}
