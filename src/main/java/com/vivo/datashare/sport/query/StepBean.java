/*
 * Holds one day's step count and its date, exposed through the AbsStepBean getters. The step-count
 * start time stays -1 until a caller sets it, and toString leaves it out.
 */
package com.vivo.datashare.sport.query;

import com.vivo.datashare.sport.query.stepImpl.AbsStepBean;

public class StepBean extends AbsStepBean {
    private String mDate;
    private int mStep;
    private long mInitStepTime;    // 计步初始时间

    public StepBean(int step, String date) {
        mStep = step;
        mDate = date;
        // -1 marks the start time as not yet set; only setInitStepTime changes it.
        mInitStepTime = -1;
    }

    @Override
    public int getStep() {
        return mStep;
    }

    public void setInitStepTime(long initStepTime) {
        mInitStepTime = initStepTime;
    }

    public long getInitStepTime() {
        return mInitStepTime;
    }

    @Override
    public String toString() {
        return "date=" + mDate + ",step=" + mStep;
    }

    @Override
    public String getDate() {
        return mDate;
    }
}
