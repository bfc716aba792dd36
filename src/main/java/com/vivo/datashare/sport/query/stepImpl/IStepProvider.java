package com.vivo.datashare.sport.query.stepImpl;

/**
 * Reads today's step count; a negative count means it could not be read.
 */
public interface IStepProvider {
    int queryTodayStep();
}
