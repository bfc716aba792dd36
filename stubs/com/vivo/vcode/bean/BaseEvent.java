// Stand-in for the tracker SDK's event beans (com.vivo.vcode.bean): the module and event ids that
// every event carries.
package com.vivo.vcode.bean;

/**
 * An event of one module; Tracker fills an empty module id with the configured default.
 */
public abstract class BaseEvent {
    private String moduleId;
    private final String eventId;

    protected BaseEvent(String moduleId, String eventId) {
        this.moduleId = moduleId;
        this.eventId = eventId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getEventId() {
        return eventId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{moduleId=" + moduleId + ", eventId=" + eventId;
    }
}
