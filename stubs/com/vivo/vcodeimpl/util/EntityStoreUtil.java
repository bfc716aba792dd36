// Stand-in for the tracker SDK's store helpers (com.vivo.vcodeimpl.util.EntityStoreUtil).
package com.vivo.vcodeimpl.util;

import com.vivo.vcodeimpl.db.interf.DbEntity;
import com.vivo.vcodeimpl.debug.DebugLogger;

import java.util.List;

/**
 * List check and the debug line for a stored entity.
 */
public final class EntityStoreUtil {
    private EntityStoreUtil() {
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static void logEntity(String tag, DbEntity entity) {
        DebugLogger.debug(tag, "stored id= " + entity.getId() + ", type " + entity.getType() + ", "
                + entity.getModuleId() + ", " + entity.getEventId() + ", delay " + entity.getDelayTime());
    }
}
