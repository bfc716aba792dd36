/*
 * Declares the three lifecycle calls every facade must answer.
 */
package com.zennevo.uiengine.facade;

public interface IBaseFacade {

    void cleanUp();

    void onPause();

    void onResume();

}
