// Stand-in for the tracker SDK's bean com.vivo.vcode.bean.TraceEvent: an event with its
// parameters.
package com.vivo.vcode.bean;

import java.util.Map;

/**
 * A trace event of one module; params may be null.
 */
public final class TraceEvent extends BaseEvent {
    private final Map<String, String> params;

    public TraceEvent(String moduleId, String eventId, Map<String, String> params) {
        super(moduleId, eventId);
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return super.toString() + ", params=" + params + "}";
    }
}
