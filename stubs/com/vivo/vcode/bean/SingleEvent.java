// Stand-in for the tracker SDK's bean com.vivo.vcode.bean.SingleEvent: one event with a start
// time, a duration and its parameters.
package com.vivo.vcode.bean;

import java.util.Map;

/**
 * A single event of one module; params may be null.
 */
public final class SingleEvent extends BaseEvent {
    private final long startTime;
    private final long duration;
    private final Map<String, String> params;

    public SingleEvent(String moduleId, String eventId, long startTime, long duration, Map<String, String> params) {
        super(moduleId, eventId);
        this.startTime = startTime;
        this.duration = duration;
        this.params = params;
    }

    @Override
    public String toString() {
        return super.toString() + ", start=" + startTime + ", duration=" + duration + ", params=" + params + "}";
    }
}
