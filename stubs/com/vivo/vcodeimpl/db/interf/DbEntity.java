// Stand-in for the tracker SDK's stored-event type (com.vivo.vcodeimpl.db.interf.DbEntity), the
// row type of its event stores.
package com.vivo.vcodeimpl.db.interf;

/**
 * One stored event: id is the row id (0 until stored); a positive delay time holds the event back.
 */
public interface DbEntity {
    String getModuleId();

    String getEventId();

    int getType();

    /**
     * Request id that reports about this event carry.
     */
    String getRid();

    int getId();

    void setId(int id);

    long getDelayTime();

    /**
     * Throws IllegalStateException when the entity cannot be stored.
     */
    void checkValid();
}
