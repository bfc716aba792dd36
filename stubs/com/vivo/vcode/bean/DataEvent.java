// Stand-in for the tracker SDK's bean com.vivo.vcode.bean.DataEvent: a payload sent as a named
// file.
package com.vivo.vcode.bean;

/**
 * The payload is kept as given, not copied.
 */
public final class DataEvent extends BaseEvent {
    private final String fileName;
    private final byte[] data;

    public DataEvent(String moduleId, String eventId, String fileName, byte[] data) {
        super(moduleId, eventId);
        this.fileName = fileName;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return super.toString() + ", file=" + fileName + ", size=" + (data == null ? 0 : data.length) + "}";
    }
}
