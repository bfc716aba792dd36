/*
 * A BaseRender that also offers a changeSource call.
 */
package com.zennevo.uiengine.keyguard.layer;

public interface GLRender extends BaseTextureView.BaseRender {

    void changeSource();
}
