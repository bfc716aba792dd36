// Stand-in for the tracker SDK's bean com.vivo.vcode.bean.PublicEvent: a public event with its
// parameters and control fields, sent as a single event.
package com.vivo.vcode.bean;

import java.util.Map;

/**
 * Params and control may be null.
 */
public final class PublicEvent extends BaseEvent {
    private final Map<String, String> params;
    private final Map<String, String> control;

    public PublicEvent(String moduleId, String eventId, Map<String, String> params, Map<String, String> control) {
        super(moduleId, eventId);
        this.params = params;
        this.control = control;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getControl() {
        return control;
    }

    @Override
    public String toString() {
        return super.toString() + ", params=" + params + ", control=" + control + "}";
    }
}
