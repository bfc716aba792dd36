/*
 * Stores entities in per-module WCDB tables, one table per module id, and keeps two cached
 * per-module numbers in step: the total row count and the getTableReguCount result. Each public
 * method gets the writable database from the helper, and the insert paths create a module's table
 * the first time its cached count is zero and the table is absent. Insert and delete update the
 * cached counts under one shared lock. Mapping rows to entities and the follow-up work after
 * inserts, deletes and uploads are left to subclasses through abstract hooks. Errors caught inside
 * the try blocks are logged, and several paths also report them through PCConnUtil and
 * QualityEventReporter.
 */
package com.vivo.vcodeimpl.db.wcdb.dao;

import android.content.ContentValues;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.vivo.vcodecommon.PCConnUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.ModuleConfigManager;
import com.vivo.vcodeimpl.db.interf.DbEntity;
import com.vivo.vcodeimpl.event.quality.QualityEventReporter;
import com.vivo.vcodeimpl.debug.DebugLogger;
import com.vivo.vcodeimpl.util.EntityStoreUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * T is the stored entity type and P is the helper that supplies table names, existence checks,
 * table creation and row counts.
 */
public abstract class BaseDao<T extends DbEntity, P extends DbHelper> {

    /**
     * Built from the runtime class, so each subclass logs under its own tag.
     */
    protected final String tag = RuleUtil.genTag(getClass());

    protected final P dbHelper;
    /**
     * Cached total rows per module id; getEntityCount treats a missing or zero entry as unknown
     * and recounts from the table.
     */
    protected final Map<String, Integer> counts;
    /**
     * Cached getTableReguCount result per module id; inserts and deletes of entities with a
     * positive delay time move it up or down.
     */
    protected final Map<String, Integer> delayCounts;
    /**
     * Guards the sequences of reading a cached count, changing rows and storing the new count, so
     * concurrent inserts and deletes do not overwrite each other's counts.
     */
    protected final Object lock;
    /**
     * Incremented on each upload attempt in uploadIfReady and reset to zero when it reaches ten.
     */
    private final AtomicInteger uploadCounter = new AtomicInteger(0);

    protected BaseDao() {
        // createDbHelper runs while BaseDao is being constructed, before subclass field
        // initializers run, so implementations must not rely on subclass instance fields.
        dbHelper = createDbHelper();
        // ConcurrentHashMap rejects null keys and values, so module ids passed to these maps must
        // be non-null.
        counts = Collections.synchronizedMap(new ConcurrentHashMap<String, Integer>());
        delayCounts = Collections.synchronizedMap(new ConcurrentHashMap<String, Integer>());
        lock = new Object();
    }

    public void insertEntity(T t) { //插入数据
        DebugLogger.debug(tag, "insert " + t.getType() + ", "
                + t.getModuleId() + ", " + t.getEventId());
        // Runs before the try block, so anything it throws reaches the caller without being
        // reported.
        t.checkValid();
        try {
            String tableName = dbHelper.getTableName(t.getModuleId());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Without a database the entity is not stored; it is reported under codes 4 and 15,
            // and the method returns.
            if (db == null) {
                LogUtil.e(tag, "insert get db error!!" + t.getEventId());
                PCConnUtil.eventReport(t.getRid(), 4, "db error");
                QualityEventReporter.getInstance().reportEventError(t.getModuleId(), 15,
                        t.getEventId());
                return;
            }

            int id;
            synchronized (lock) {
                // A cached count of zero may mean the table does not exist yet, so existence is
                // checked only in that case; a new table starts both counters at zero.
                int count = getEntityCount(t.getModuleId());
                if (count == 0) {
                    boolean isExist = dbHelper.isTableExist(db, tableName);
                    if (!isExist) {
                        dbHelper.createTable(db, tableName);
                        counts.put(t.getModuleId(), 0);
                        delayCounts.put(t.getModuleId(), 0);
                    }
                }

                // Read before the insert so that the increment below starts from the current
                // value; getDelayCount may recount from the table.
                int delayCount = getDelayCount(t.getModuleId());

                id = insertRow(db, tableName, t);
                // A positive id means the row was written. For example, with a cached count of 3
                // and a returned id of 8, the entity gets id 8 and the count becomes 4.
                if (id > 0) {
                    t.setId(id);
                    counts.put(t.getModuleId(), ++count);
                    if (t.getDelayTime() > 0) {
                        delayCounts.put(t.getModuleId(), ++delayCount);
                    }
                }
                DebugLogger.debug(tag, "insert id= " + id + ", insert "
                        + (id > 0) + ", "+ t.getModuleId() + " curCount= " + count);
            }
            // Runs outside the lock and receives the id even when it is not positive.
            afterInsert(db, t, id);
        } catch (Exception e) {
            LogUtil.e(tag, e.getMessage());
            PCConnUtil.eventReport(t.getRid(), 4, "db error");
            QualityEventReporter.getInstance().reportEventError(t.getModuleId(), 3,
                    t.getEventId());
        }
    }

    /**
     * The list must be non-empty, because list.get(0) runs before the try block; every entity is
     * written to the table of the first entity's module.
     */
    public void saveEntities(List<T> list) { //批量插入数据
        SQLiteDatabase database = null;
        String moduleId = list.get(0).getModuleId();
        try {
            database = dbHelper.getWritableDatabase();
            if (database == null) {
                LogUtil.e(tag, "insert get db error!!" + moduleId);
                reportFailure(list, 4, "db error");
                QualityEventReporter.getInstance().reportModuleError(moduleId, 15);
                return;
            }

            String tableName = dbHelper.getTableName(moduleId);

            int count;
            synchronized (lock) {
                // The transaction is opened inside the lock, so the table check, the batch insert
                // and the count update commit as one unit.
                database.beginTransaction();

                int curCount = getEntityCount(moduleId);
                if (curCount == 0) {
                    boolean isExist = dbHelper.isTableExist(database, tableName);
                    if (!isExist) {
                        dbHelper.createTable(database, tableName);
                        counts.put(moduleId, 0);
                        delayCounts.put(moduleId, 0);
                    }
                }

                count = insertEntities(database, tableName, list);

                database.setTransactionSuccessful();
                // The cached count grows only by the number of rows insertEntities reports as
                // inserted, not by the list size.
                curCount += count;
                counts.put(moduleId, curCount);
                LogUtil.d(tag, "insert count= " + list.size() + ", success " + count
                        + ", "+ moduleId + " curCount= " + curCount);
                // The transaction ends while the lock is still held, so the commit finishes before
                // another thread reads or changes the counts.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
            // Called after the commit, outside the lock.
            afterBatchInsert(database, moduleId, count, list);
        } catch (Exception e) {
            LogUtil.e(tag, e.getMessage());
            reportFailure(list, 4, "db error");
            QualityEventReporter.getInstance().reportErrorCount(moduleId, 3, list.size());
        } finally {
            // Reached with the transaction still open only when an exception came before
            // setTransactionSuccessful, so none of the batch is committed.
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns the number of rows deleted; returns -1 when there is no database, when the module's
     * count is zero, or on an exception.
     */
    public int deleteEntity(T t) { //删除单条数据
        LogUtil.d(tag, "delete " + t.getType() + ", " + t.getModuleId());
        t.checkValid();

        int count;
        String tableName = dbHelper.getTableName(t.getModuleId());
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(tag, "delete entity error, get db null");
                return -1;
            }

            synchronized (lock) {
                int curCount = getEntityCount(t.getModuleId());
                // getEntityCount recounts before this check, so a stale zero in the cache does not
                // skip a table that still has rows.
                if (curCount == 0) {
                    LogUtil.i(tag, "table not exist or empty");
                    return -1;
                }

                count = db.delete(tableName, "_id =? ",
                        new String[]{String.valueOf(t.getId())});
                if (count > 0) {
                    curCount -= count;
                    counts.put(t.getModuleId(), curCount);
                    // The delay counter is lowered only for an entity with a positive delay time.
                    if (t.getDelayTime() > 0) {
                        int delayCount = getDelayCount(t.getModuleId());
                        delayCounts.put(t.getModuleId(), delayCount - count);
                    }
                } else {
                    // When no row matched, the row is flagged with deleted = 1 so that a later
                    // clearDeletedRecords removes it, and error 16 is reported.
                    markDeleted(db, tableName, t);
                    QualityEventReporter.getInstance().reportModuleError(t.getModuleId(), 16);
                }
                LogUtil.d(tag, "delete id= " + count + ", del " + (count > 0)
                        + ", "+ t.getModuleId() + " curCount= " + curCount);
                // Called inside the lock with the count, which may be zero.
                onDeleted(count);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Could not delete data in table "
                    + tableName + " , id = " + t.getId(), e);
            QualityEventReporter.getInstance().reportModuleError(t.getModuleId(), 16);
            count = -1;
        }
        return count;
    }

    /**
     * Returns the number of rows deleted; returns -1 when there is no database, when the module's
     * count is zero, or on an exception.
     */
    public int deleteEntities(String moduleId, List<T> list) { //删除多条，或者一条
        int count;
        String tableName = dbHelper.getTableName(moduleId);
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database == null) {
                LogUtil.w(tag, "delete entity error, get db null");
                return -1;
            }

            synchronized (lock) {
                int curCount = getEntityCount(moduleId);
                // Read before the delete, because the all-deleted branch subtracts from it.
                int delayCount = getDelayCount(moduleId);
                if (curCount == 0) {
                    LogUtil.w(tag, "table not exist or empty");
                    return -1;
                }

                String[] params = new String[list.size()];
                int i = 0;
                int delay = 0;
                // Null entities and entities with id 0 add no value, and i counts the values
                // filled. delay counts entities whose delay time is positive.
                for (DbEntity entity : list) {
                    if (entity != null && entity.getId() != 0) {
                        params[i++] = String.valueOf(entity.getId());
                        if (entity.getDelayTime() > 0) {
                            ++delay;
                        }
                    }
                }

                // Builds one placeholder per filled value. For example, ids 5, 0, 7 give "_id in
                // (?,?)".
                StringBuilder builder = new StringBuilder();
                builder.append("(");
                for (int j = 0; j < i; ++j) {
                    builder.append("?,");
                }
                builder.delete(builder.length() - 1, builder.length());

                count = database.delete(tableName, "_id in "
                        + builder.append(")").toString(), Arrays.copyOf(params, i));
                if (count > 0) {
                    // Fewer rows were deleted than ids were sent, so the code cannot tell which
                    // delayed entities went.
                    if (i != count) {
                        LogUtil.w(tag, "some records can not be deleted!");
                        if (delay > 0) {
                            // The delay counter is recounted from the table here, because
                            // subtracting delay could be wrong when only some rows were deleted.
                            delayCounts.put(moduleId, countRegularRecords(database, moduleId));
                        }
                        purgeEntities(database, tableName, moduleId, list);
                        // The purge has lowered the cached count, so subtract from that.
                        curCount = counts.get(moduleId);
                        QualityEventReporter.getInstance().reportModuleError(moduleId, 16);
                    } else {
                        if (delay > 0) {
                            // For example, a delay count of 4 and two deleted entities with
                            // positive delay times leave 2.
                            delayCounts.put(moduleId, delayCount - delay);
                        }
                    }
                    // For example, when purging leaves a cached count of 9 and 2 rows were deleted
                    // here, 7 is stored.
                    curCount -= count;
                    counts.put(moduleId, curCount);
                } else {
                    // When nothing was deleted, older flagged rows are cleared and these entities
                    // are flagged for a later purge.
                    purgeEntities(database, tableName, moduleId, list);
                    QualityEventReporter.getInstance().reportModuleError(moduleId, 16);
                }
                LogUtil.d(tag, "deleteBatch count= " + count + ", delete " + (count > 0)
                        + ", "+ moduleId + " curCount= " + curCount);
                // Called inside the lock, after the counters have been updated.
                onRowsDeleted(moduleId, count);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Could not delete entities in table "
                    + tableName + " , list size = " + list.size(), e);
            QualityEventReporter.getInstance().reportModuleError(moduleId, 16);
            count = -1;
        }
        return count;
    }

    /**
     * Changes no cached count and takes no lock; failures are only logged.
     */
    public void updateEntity(T t) { //更新数据
        LogUtil.d(tag, "update " + t.getType() + ", moduleId = " + t.getModuleId());
        t.checkValid();

        String tableName = dbHelper.getTableName(t.getModuleId());
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database == null) {
                LogUtil.w(tag, "delete entity error, get db null");
                return;
            }

            // An update is skipped when the module has no rows or no table.
            int curCount = getEntityCount(t.getModuleId());
            if (curCount == 0) {
                LogUtil.i(tag, "table not exist or empty");
                return;
            }

            int updated = updateRow(database, tableName, t);
            if (updated > 0) {
                LogUtil.d(tag, "update success ! count = " + updated);
            } else {
                LogUtil.i(tag, "update fail !");
            }
            LogUtil.d(tag, "update id = " + t.getId()
                    + ", update " + (updated > 0) + ", " + t.getModuleId()
                    + " curCount= " + curCount);
        } catch (Exception e) {
            LogUtil.e(tag, "Could not delete data in table "
                    + tableName + " , id = " + t.getId(), e);
        }
    }

    /**
     * Returns null when there is no database or the module has no rows; on an exception it returns
     * whatever list had been assigned.
     */
    public List<T> queryEntities(String moduleId) {
        LogUtil.d(tag, "query entities " + moduleId);
        List<T> list = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.i(tag, "Get db error");
                return null;
            }

            int count = getEntityCount(moduleId);
            if (count == 0) {
                LogUtil.i(tag, "table not exist or empty");
                return null;
            }

            String tableName = dbHelper.getTableName(moduleId);
            list = queryRows(db, tableName, moduleId);
            LogUtil.d(tag, "query result.size = "
                    + (list == null ? 0 : list.size()) + ", " + moduleId
                    + " curCount= " + getEntityCount(moduleId));
        } catch (Exception e) {
            LogUtil.e(tag, "query error " + e.getMessage());
        }
        return list;
    }

    /**
     * Uses the helper's getTableReguCount on the module's table; a null database counts as 0.
     */
    public int countRegularRecords(SQLiteDatabase db, String moduleId) { //计算数据
        if (db == null) {
            return 0;
        }
        String tableName = dbHelper.getTableName(moduleId);
        return dbHelper.getTableReguCount(db, tableName);
    }

    /**
     * init table.
     * @param moduleId module id
     */
    public void initTable(String moduleId) { //创建表格
        // Loads both cached counters from an existing table, or creates the table and starts both
        // at zero.
        LogUtil.d(tag, "init db " + moduleId);
        String tableName = dbHelper.getTableName(moduleId);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.e(tag, "open db error!!! return.");
                return;
            }
            int count;
            // Done under the lock so that a concurrent insert or delete cannot update the counters
            // between the table check and the recount.
            synchronized (lock) {
                boolean isExist = dbHelper.isTableExist(db, tableName);
                if (!isExist) {
                    dbHelper.createTable(db, tableName);
                    counts.put(moduleId, 0);
                    delayCounts.put(moduleId, 0);
                } else {
                    count = countTableRows(db, moduleId);
                    counts.put(moduleId, count);
                    count = countRegularRecords(db, moduleId);
                    delayCounts.put(moduleId, count);
                }
            }
            // Called once the counters are set, outside the lock.
            onInitialized();
        } catch (Exception e) {
            LogUtil.e(tag, "init table error " + moduleId, e);
        }
    }

    /**
     * Returns the cached row count, reading it from the table when it is missing or zero.
     */
    public int getEntityCount(String moduleId) {
        Integer count = counts.get(moduleId);
        // Zero is never trusted, so an empty module's table is counted again on every call.
        if (count == null || count == 0) {
            // When the database is null, 0 is counted and cached.
            count = countTableRows(dbHelper.getWritableDatabase(), moduleId);
            counts.put(moduleId, count);
        }
        return counts.get(moduleId);
    }

    /**
     * Same lookup as getEntityCount, applied to the delay counter and getTableReguCount.
     */
    public int getDelayCount(String moduleId) {
        Integer count = delayCounts.get(moduleId);
        if (count == null || count == 0) {
            count = countRegularRecords(dbHelper.getWritableDatabase(), moduleId);
            delayCounts.put(moduleId, count);
        }

        return delayCounts.get(moduleId);
    }

    /**
     * insert entities.
     * @param db store
     * @param tableName table name
     * @param list entities
     * @return count
     */
    protected abstract int insertEntities(SQLiteDatabase db, String tableName, List<T> list);

    /**
     * insert single row.
     * @param db store
     * @param tableName table name
     * @param t entity
     * @return id
     */
    protected abstract int insertRow(SQLiteDatabase db, String tableName, T t);

    /**
     * update single row.
     * @param db store
     * @param tableName table name
     * @param t entity
     * @return count
     */
    protected abstract int updateRow(SQLiteDatabase db, String tableName, T t);

    /**
     * query all rows.
     * @param db store
     * @param tableName table name
     * @param moduleId module id
     * @return entity list
     */
    protected abstract List<T> queryRows(SQLiteDatabase db, String tableName, String moduleId);

    /**
     * count all rows.
     * @param db store
     * @param moduleId module id
     * @return count
     */
    private int countTableRows(SQLiteDatabase db, String moduleId) {
        // A null database counts as 0, so the caches record an empty module.
        if (db == null) {
            return 0;
        }
        String tableName = dbHelper.getTableName(moduleId);
        return dbHelper.getTableCount(db, tableName);
    }

    /**
     * mark deleted flag.
     * @param db store
     * @param tableName name
     * @param entity entity
     */
    protected void markDeleted(SQLiteDatabase db, String tableName, T entity) {
        // Soft delete: only the deleted column of the row with the entity's _id is set to 1.
        ContentValues values = new ContentValues(1);
        values.put("deleted", 1);
        db.update(tableName, values, "_id =?", new String[]{String.valueOf(entity.getId())});
    }

    /**
     * Removes rows flagged earlier, then flags each non-null entity in the list, so rows that
     * survived this delete are removed on a later purge.
     */
    private void purgeEntities(SQLiteDatabase db, String tableName, String moduleId, List<T> entities) {
        clearDeletedRecords(db, tableName, moduleId);
        for (T entity : entities) {
            if (entity != null) {
                markDeleted(db, tableName, entity);
            }
        }
    }

    /**
     * clean deleted records.
     * @param db store
     * @param tableName name
     * @param moduleId module id
     */
    protected void clearDeletedRecords(SQLiteDatabase db, String tableName, String moduleId) {
        int count = 0;
        // Read before the delete so that the cached count can be lowered by the number of flagged
        // rows removed.
        int curCount = getEntityCount(moduleId);
        count = db.delete(tableName, "deleted =?", new String[]{String.valueOf(1)});
        LogUtil.d(tag, "clearDeletedRecords " + count);
        if (count > 0) {
            counts.put(moduleId, curCount - count);
        }
    }

    /**
     * Asks the subclass to upload only when the network is available, the module has a config, and
     * the module has rows.
     */
    protected void uploadIfReady(String moduleId) {
        if (NetworkUtils.isAvailable(TrackerConfigImpl.getInstance().getContext())) {
            ModuleConfig config = ModuleConfigManager.getInstance().getModuleConfig(moduleId);
            if (config == null) {
                LogUtil.e(tag, "onDeleteBatchComplete upload single data error, config is null");
                return;
            }

            int curCount = getEntityCount(moduleId);
            if (curCount == 0) {
                LogUtil.i(tag, "uploadCount is not enough or curCount is empty");
                return;
            }
            // Calls one to nine go on to upload, and the tenth resets the counter and returns, so
            // one attempt in ten is skipped.
            int count = uploadCounter.incrementAndGet();
            if (count >= 10) {
                uploadCounter.set(0);
                LogUtil.i(tag, "upload count is reach the limit");
                return;
            }
            // For example, with a configured upload count of 50 and 60 cached rows, force is true;
            // with 40 rows it is false.
            boolean force = curCount >= config.getUploadSettings().getUploadCount();
            uploadRecords(moduleId, force);
        }
    }

    protected void reportFailure(List<T> list, int errorCode, String errorMessage) {
        // Reports each entity's rid with the given code, only while PCConnUtil has a connection
        // and the list is not empty.
        if (PCConnUtil.isConnection() && !EntityStoreUtil.isEmpty(list)) {
            for (T entity : list) {
                PCConnUtil.eventReport(entity.getRid(), errorCode, errorMessage);
            }
        }
    }

    /**
     * Empty by default; subclasses can override it to act once initTable has set the counters.
     */
    protected void onInitialized() {
    }

    /**
     * Receives the row count from deleteEntity while the lock is still held.
     */
    protected abstract void onDeleted(int count);

    protected abstract void onRowsDeleted(String moduleId, int count);

    protected abstract P createDbHelper();

    /**
     * The id may be zero or negative when insertRow did not write the row.
     */
    protected abstract void afterInsert(SQLiteDatabase database, T entity, int id);

    protected abstract void afterBatchInsert(SQLiteDatabase database, String moduleId, int count, List<T> entities);

    protected abstract void uploadRecords(String moduleId, boolean force);

    /**
     * Sets the id and raises only the delay counter; the total count in counts is not changed
     * here.
     */
    public void onEntityInserted(int id, T record) {
        if (id > 0) {
            record.setId(id);
            if (record.getDelayTime() > 0) {
                int count = getDelayCount(record.getModuleId());
                delayCounts.put(record.getModuleId(), ++count);
            }
            EntityStoreUtil.logEntity(tag, record);
        }
    }
}
