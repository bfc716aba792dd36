/*
 * Stores DbEntity rows in encrypted SQLCipher tables, one table per module id, with table names
 * and counting supplied by a helper that subclasses create. Every insert and delete runs under one
 * shared lock and updates two cached counters per module: the total row count, and the count of
 * rows whose delay time is positive. This lets callers read counts without querying the table. A
 * delete that removes nothing marks rows with deleted=1 instead, and a later batch delete purges
 * them. Subclasses supply the raw insert, update and load operations and the hooks called after
 * inserts, deletes and upload checks.
 */
package com.vivo.vcodeimpl.db.sqlcipher.store;

import android.content.ContentValues;

import com.vivo.vcodecommon.PCConnUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.ModuleConfigManager;
import com.vivo.vcodeimpl.db.interf.DbEntity;
import com.vivo.vcodeimpl.db.sqlcipher.SqlCipherSetup;
import com.vivo.vcodeimpl.debug.DebugLogger;
import com.vivo.vcodeimpl.event.quality.QualityEventReporter;
import com.vivo.vcodeimpl.util.EntityStoreUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class BaseDbStore<T extends DbEntity, P extends TableHelper> {

    private static final String ERROR_DB = "db error";
    /**
     * Built from the runtime class, so each subclass logs under its own tag.
     */
    protected final String tag = RuleUtil.genTag(getClass());
    /**
     * createHelper() runs while the base constructor initializes fields, before any subclass field
     * is set, so its implementation must not read subclass instance fields.
     */
    protected final P dbHelper = createHelper();
    /**
     * 此处业务模块数据条目数,结构为: 业务模块 -> 条目数
     */
    protected final Map<String, Integer> rowCounts = Collections.synchronizedMap(new ConcurrentHashMap<>());
    /**
     * 此处业务模块当前有效数据条目数（有效指不是待删状态），结构为: 业务模块 -> 条目数
     */
    protected final Map<String, Integer> delayedCounts = Collections.synchronizedMap(new ConcurrentHashMap<>());
    /**
     * 此处的锁对象由于数据库表格之间读写，删除的同步操作
     */
    protected final Object lock = new Object();
    /**
     * Counts the tryUpload calls that reach the limit check. The tenth such call resets it to 0
     * and skips the upload, so one call in every ten is dropped.
     */
    private final AtomicInteger uploadCounter = new AtomicInteger(0);

    protected BaseDbStore() {
    }

    /**
     * Opens the database and makes sure the module's table exists. A new table seeds both counters
     * with 0; an existing one seeds them from a count of the table. Exceptions are only logged, so
     * the caller never sees a failure.
     */
    public void initTable(String moduleId) {
        LogUtil.d(this.tag, "init db " + moduleId);
        SqlCipherSetup.init(TrackerConfigImpl.getInstance().getContext());
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.e(this.tag, "open db error!!! return.");
                return;
            }
            String tableName = dbHelper.getTableName(moduleId);
            // Creating the table and seeding the counts happen under the lock, so an insert or
            // delete can't change the table between the count and the cache write.
            synchronized (this.lock) {
                if (!dbHelper.isTableExist(db, tableName)) {
                    dbHelper.createTable(db, tableName);
                    this.rowCounts.put(moduleId, 0);
                    delayedCounts.put(moduleId, 0);
                } else {
                    int rowCount = countRows(db, moduleId);
                    this.rowCounts.put(moduleId, rowCount);
                    int delayedCount = countValidRows(db, moduleId);
                    this.delayedCounts.put(moduleId, delayedCount);
                }
            }

            onInitialized();
        } catch (Exception e) {
            LogUtil.e(this.tag, "init table error " + moduleId, e);
        }
    }

    /**
     * The module id comes from the first element, so the list must be non-empty, and every entry
     * is stored in that one module's table.
     */
    public void insertBatch(List<T> list) {
        SQLiteDatabase db = null;
        String moduleId = list.get(0).getModuleId();
        try {
            String tableName = dbHelper.getTableName(moduleId);
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.e(this.tag, "insert get db error!!" + moduleId);
                reportFailure(list, 4, ERROR_DB);
                QualityEventReporter.getInstance().reportModuleError(moduleId, 15);
                return;
            }

            int successCount = 0;
            int rowCount;
            synchronized (this.lock) {
                db.beginTransaction();
                // May query the table when the cached value is missing or 0.
                rowCount = getRowCount(moduleId);
                //防止表没有创建
                if (rowCount == 0 && !dbHelper.isTableExist(db, tableName)) {
                    dbHelper.createTable(db, tableName);
                    this.rowCounts.put(moduleId, 0);
                    delayedCounts.put(moduleId, 0);
                }
                successCount = insertEntities(db, tableName, list);
                db.setTransactionSuccessful();
                // Adds only the rows insertEntities reports as inserted: with 10 cached and 3 of 4
                // inserted, the cache becomes 13.
                rowCount += successCount;
                this.rowCounts.put(moduleId, rowCount);
                LogUtil.d(this.tag, "insert count= " + list.size()
                        + ", success " + successCount + ", " + moduleId + " curCount= " + rowCount);

                // Ends the committed transaction while the lock is still held. On an exception,
                // the finally block ends it instead, without the success flag, which rolls back
                // the batch.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            // Runs after the lock is released, with the number of rows actually inserted.
            onBatchInserted(db, moduleId, successCount, list);
        } catch (Exception e) {
            LogUtil.e(this.tag, e.getMessage());
            // 存储时出现异常该数据实体将被丢弃
            reportFailure(list, 4, ERROR_DB);
            QualityEventReporter.getInstance().reportErrorCount(moduleId, 3, list.size());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * @param moduleId 业务模块
     * @return 此模块的数据条目书
     */
    public int getRowCount(String moduleId) {
        // A cached 0 is never trusted: it triggers a fresh count, so an empty table is recounted
        // on every call. A null database counts as 0.
        Integer rowCount = this.rowCounts.get(moduleId);
        if (rowCount == null || rowCount == 0) {
            rowCount = countRows(this.dbHelper.getWritableDatabase(), moduleId);
            this.rowCounts.put(moduleId, rowCount);
        }
        return this.rowCounts.get(moduleId);
    }

    /**
     * 获取延时模块当前有效数据（有效指非待删除状态）
     *
     * @param moduleId 业务模块
     * @return 非待删状态的数据条目数
     */
    public int getDelayedCount(String moduleId) {
        // Same rule as getRowCount, but counts through getTableReguCount.
        Integer count = delayedCounts.get(moduleId);
        if (count == null || count == 0) {
            count = countValidRows(this.dbHelper.getWritableDatabase(), moduleId);
            delayedCounts.put(moduleId, count);
        }
        return delayedCounts.get(moduleId);
    }

    private int countRows(SQLiteDatabase db, String moduleId) {
        if (db == null) {
            return 0;
        }
        String tableName = this.dbHelper.getTableName(moduleId);
        return this.dbHelper.getTableCount(db, tableName);
    }

    public int countValidRows(SQLiteDatabase db, String moduleId) {
        if (db == null) {
            return 0;
        }
        String tableName = this.dbHelper.getTableName(moduleId);
        return this.dbHelper.getTableReguCount(db, tableName);
    }

    /**
     * 数据插入到sql中。
     *
     * @param entity 待插入的数据库实体类。
     */
    @SuppressWarnings("checkstyle:WhitespaceAfter")
    public void insertEntity(T entity) {
        // checkValid runs outside the try block, so anything it throws reaches the caller instead
        // of the error reports below.
        DebugLogger.debug(this.tag, "insert " + entity.getType() + ", " + entity.getModuleId() + ", " + entity.getEventId());
        entity.checkValid();
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.e(this.tag, "insert get db error!!" + entity.getEventId());
                QualityEventReporter.getInstance().reportEventError(entity.getModuleId(), 15, entity.getEventId());
                PCConnUtil.eventReport(entity.getRid(), 4, ERROR_DB);
                return;
            }
            String moduleId = entity.getModuleId();
            String tableName = this.dbHelper.getTableName(moduleId);
            // 下面不加transaction，用内存的变量来控制insert，delete的计数
            int id = 0;
            synchronized (this.lock) {
                // No transaction is used here. The cached counters change only when insertRow
                // returns a positive id, so a throwing insert leaves them as they were.
                int rowCount = getRowCount(moduleId);
                //防止表没有创建
                if (rowCount == 0 && !this.dbHelper.isTableExist(db, tableName)) {
                    this.dbHelper.createTable(db, tableName);
                    this.rowCounts.put(moduleId, 0);
                    this.delayedCounts.put(moduleId, 0);
                }
                // Read before the insert so it can be increased by one afterwards. Example: counts
                // 4 and 2, then a delayed entity gets id 17, and the counts become 5 and 3.
                int delayedCount = getDelayedCount(moduleId);
                // 发生异常就是不更新rowcount，不需要try finally来控制
                id = insertRow(db, tableName, entity);
                // 只有插入成功之后才更新缓存
                if (id > 0) {
                    entity.setId(id);
                    rowCount += 1;
                    this.rowCounts.put(moduleId, rowCount);
                    if (entity.getDelayTime() > 0) {
                        this.delayedCounts.put(moduleId, delayedCount + 1);
                    }
                }
                DebugLogger.debug(this.tag, "insert id= " + id + ", insert " + (id > 0) + ", " + moduleId
                        + " curCount= " + rowCount);
            }
            // Called for failed inserts too (id 0 or less), so the subclass sees every outcome.
            onInsertResult(db, entity, id);
        } catch (Exception e) {
            PCConnUtil.eventReport(entity.getRid(), 4, ERROR_DB);
            LogUtil.e(this.tag, e.getMessage());
            QualityEventReporter.getInstance().reportEventError(entity.getModuleId(), 3, entity.getEventId());
        }
    }

    /*
     * 原生接口
     */
    protected abstract int insertRow(SQLiteDatabase db, String table, T e);

    protected abstract int insertEntities(SQLiteDatabase db, String table, List<T> list);

    /**
     * Takes no lock and changes no counter, since an update leaves the row count as it is. It does
     * nothing when the cached count, after a recount, is 0.
     */
    public void updateEntity(T e) {
        LogUtil.d(this.tag, "update " + e.getType() + ", moduleId = " + e.getModuleId());
        e.checkValid();
        String tableName = this.dbHelper.getTableName(e.getModuleId());
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(this.tag, "delete entity error, get db null");
                return;
            }
            int rowCount = getRowCount(e.getModuleId());
            if (rowCount == 0) {
                LogUtil.i(this.tag, "table not exist or empty");
                return;
            }
            int count = updateRow(db, tableName, e);
            if (count > 0) {
                LogUtil.d(this.tag, "update success ! count = " + count);
            } else {
                LogUtil.i(this.tag, "update fail !");
            }
            LogUtil.d(this.tag, "update id = " + e.getId() + ", update " + (count > 0) + ", "
                    + e.getModuleId() + " curCount= " + rowCount);
        } catch (Exception ex) {
            LogUtil.e(this.tag, "Could not delete data in table " + tableName + " , id = " + e.getId(), ex);
        }
    }

    protected abstract int updateRow(SQLiteDatabase db, String table, T e);

    /**
     * Returns -1 for a null database, an empty table or an exception; otherwise it returns the
     * rows removed, which may be 0.
     */
    public int deleteEntity(T e) {
        LogUtil.d(this.tag, "delete " + e.getType() + ", " + e.getModuleId());
        e.checkValid();
        String tableName = this.dbHelper.getTableName(e.getModuleId());
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(this.tag, "delete entity error, get db null");
                return -1;
            }
            int count = 0;
            // 同insert类似
            synchronized (this.lock) {
                int rowCount = getRowCount(e.getModuleId());
                if (rowCount == 0) {
                    LogUtil.i(this.tag, "table not exist or empty");
                    return -1;
                }
                // Matches the single row whose _id is the entity's id.
                count = db.delete(tableName, "_id =? ", new String[]{String.valueOf(e.getId())});
                boolean del = (count > 0);
                if (count > 0) {
                    rowCount -= count;
                    this.rowCounts.put(e.getModuleId(), rowCount);
                    if (e.getDelayTime() > 0) {
                        // Lowers the delayed count only for an entity whose delay time is
                        // positive, matching how insertEntity raised it.
                        int delayCount = getDelayedCount(e.getModuleId()) - count;
                        this.delayedCounts.put(e.getModuleId(), delayCount);
                    }
                } else {
                    // When nothing was removed, the row is flagged deleted=1 so a later batch
                    // delete can purge it.
                    markDeleted(db, tableName, e);
                    QualityEventReporter.getInstance().reportModuleError(e.getModuleId(), 16);
                }
                LogUtil.d(this.tag,
                        "delete id= " + count + ", del " + del + ", " + e.getModuleId() + " curCount= " + rowCount);
                // Called with the removed count even when it is 0.
                onSingleDeleted(count);
                return count;
            }
        } catch (Exception ex) {
            LogUtil.e(this.tag, "Could not delete data in table " + tableName + " , id = " + e.getId(), ex);
            QualityEventReporter.getInstance().reportModuleError(e.getModuleId(), 16);
        }
        return -1;
    }

    /**
     * 删除接口。
     *
     * @param moduleId 业务模块名。
     * @param list     list数据。
     * @return 删除成功的数量。
     */
    public int deleteEntities(String moduleId, List<T> list) {
        String tableName = this.dbHelper.getTableName(moduleId);
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(this.tag, "delete entity error, get db null");
                return -1;
            }
            int count = -1;
            // 同insert类似
            synchronized (this.lock) {
                // Both counts are read, and recounted if their cache is 0, before deleting, so
                // later arithmetic starts from the values before the delete.
                int rowCount = getRowCount(moduleId);
                int delayCount = getDelayedCount(moduleId);
                if (rowCount == 0) {
                    LogUtil.w(this.tag, "table not exist or empty");
                    return -1;
                }
                int size = list.size();
                String[] ids = new String[size];
                // Elements that are null or have id 0 are skipped. ids is filled from index 0 and i
                // counts the filled slots. Example: ids 5, 0, 7 give {"5","7",null} and i = 2.
                int delayedDeleteCount = 0;
                int i = 0;
                Iterator<T> iterator = list.iterator();
                while (iterator.hasNext()) {
                    T next = iterator.next();
                    if (next == null || next.getId() == 0) {
                        continue;
                    }
                    int id = next.getId();
                    ids[i] = String.valueOf(id);
                    i++;
                    if (next.getDelayTime() > 0) {
                        delayedDeleteCount++;
                    }
                }
                StringBuilder builder = new StringBuilder();
                builder.append("(");
                // One placeholder is added per filled id. For example, ids 5, 0, 7 give
                // "_id in (?,?)".
                for (int j = 0; j < i; j++) {
                    builder.append("?,");
                }
                // Drops the trailing comma. With no filled id this strips the "(" itself, so the
                // list must hold at least one entity with an id.
                builder.delete(builder.length() - 1, builder.length());
                String where = "_id in " + builder.append(")").toString();
                // copyOf trims the id array to the i filled slots so the arguments match the
                // placeholders.
                count = db.delete(tableName, where, Arrays.copyOf(ids, i));
                boolean del = (count > 0);
                if (count > 0) {
                    // Fewer rows removed than ids sent. The delayed count is then recounted from
                    // the table rather than adjusted, and the rows marked deleted=1 are purged.
                    if (i != count) {
                        LogUtil.w(this.tag, "some records can not be deleted!");
                        if (delayedDeleteCount > 0) {
                            delayCount = countValidRows(db, moduleId);
                            this.delayedCounts.put(moduleId, delayCount);
                        }
                        removeMarkedRecords(db, tableName, moduleId, list);
                        // The purge has lowered the cached count, so subtract from that.
                        rowCount = this.rowCounts.get(moduleId);
                        QualityEventReporter.getInstance().reportModuleError(moduleId, 16);
                    } else {
                        // 全部删除ok，更新cachedelay
                        if (delayedDeleteCount > 0) {
                            // Every id was removed: with a delayed count of 6 and 2 delayed
                            // entities deleted, the cache becomes 4.
                            delayCount -= delayedDeleteCount;
                            this.delayedCounts.put(moduleId, delayCount);
                        }
                    }

                    // Example: a cached count of 20 with 3 rows removed gives 17.
                    rowCount -= count;
                    this.rowCounts.put(moduleId, rowCount);
                } else {
                    // Nothing was removed, so the purge runs and every listed row is marked for a
                    // later purge.
                    removeMarkedRecords(db, tableName, moduleId, list);
                    QualityEventReporter.getInstance().reportModuleError(moduleId, 16);
                }

                LogUtil.d(this.tag,
                        "deleteBatch count= " + count + ", delete " + del + ", " + moduleId
                                + " curCount= " + rowCount);
                // Called with the count from the delete, which may be 0.
                onRowsDeleted(moduleId, count);
                return count;
            }
        } catch (Exception e) {
            LogUtil.e(this.tag, "Could not delete entities in table " + tableName
                    + " , list size = " + list.size(), e);
            // 记录event
            QualityEventReporter.getInstance().reportModuleError(moduleId, 16);
        }
        return -1;
    }

    /**
     * 标识删除。
     */
    private void removeMarkedRecords(SQLiteDatabase db, String tableName, String moduleId, List<T> list) {
        // Purging runs before marking. The rows marked here therefore survive this call and go
        // with the next purge; in the reverse order they would be removed at once.
        clearDeletedRecords(db, tableName, moduleId);
        for (T e : list) {
            if (e != null) {
                markDeleted(db, tableName, e);
            }
        }
    }

    @SuppressWarnings("checkstyle:WhitespaceAfter")
    public List<T> queryEntities(String moduleId) {
        LogUtil.d(this.tag, "query entities " + moduleId);
        // Stays null when the database is null, the table is empty after a recount, or
        // loadEntities throws, so callers must handle null.
        List<T> events = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.i(this.tag, "Get db error");
                return null;
            }
            int rowCount = getRowCount(moduleId);
            if (rowCount == 0) {
                LogUtil.i(this.tag, "table not exist or empty");
                return null;
            }
            String tableName = this.dbHelper.getTableName(moduleId);
            events = loadEntities(db, tableName, moduleId);
            LogUtil.d(this.tag,
                    "query result.size = " + (events == null ? 0 : events.size()) + ", " + moduleId
                            + " curCount= " + getRowCount(moduleId));
        } catch (Exception ex) {
            LogUtil.e(this.tag, "query error " + ex.getMessage());
        }
        return events;
    }

    /**
     * 原生的数据查询接口。
     *
     * @param moduleId 业务模块名。
     * @return 当前moduleId查询到的数据列表。
     */
    protected abstract List<T> loadEntities(SQLiteDatabase db, String table, String moduleId);

    /**
     * Sets the entity's id and, for a delayed entity, raises the delayed count by one. rowCounts
     * is left unchanged.
     */
    public void onInserted(int id, T entity) {
        if (id > 0) {
            entity.setId(id);
            if (entity.getDelayTime() > 0) {
                int delayedCount = getDelayedCount(entity.getModuleId()) + 1;
                delayedCounts.put(entity.getModuleId(), delayedCount);
            }
            EntityStoreUtil.logEntity(this.tag, entity);
        }
    }

    /**
     * 数据删除后的回调接口。
     *
     * @param count 删除的条数，大于0表示删除成功。
     */
    protected abstract void onSingleDeleted(int count);

    /**
     * 数据批量删除后的回调接口。
     *
     * @param moduleId 对应的业务模块。
     * @param count    删除的条数，大于0表示删除成功。
     */
    protected abstract void onRowsDeleted(String moduleId, int count);

    /**
     * No-op hook run after initTable has set up the table and seeded the counters.
     */
    protected void onInitialized() {
    }

    /**
     * 网络可用且满足条件时触发上传
     *
     * @param moduleId 业务模块名称
     */
    protected void tryUpload(String moduleId) {
        // Stops before any counting when the network is down.
        if (!NetworkUtils.isAvailable(TrackerConfigImpl.getInstance().getContext())) {
            return;
        }
        // 满足一定的条件就进行
        ModuleConfig config = ModuleConfigManager.getInstance().getModuleConfig(moduleId);
        if (config == null) {
            LogUtil.e(tag, "onDeleteBatchComplete upload single data error, config is null");
            return;
        }
        // A cached 0 is recounted; an empty table never triggers an upload.
        int curCount = getRowCount(moduleId);
        if (curCount == 0) {
            LogUtil.i(this.tag, "uploadCount is not enough or curCount is empty");
            return;
        }
        if (uploadCounter.incrementAndGet() >= 10) {
            uploadCounter.set(0);
            LogUtil.i(this.tag, "upload count is reach the limit");
            return;
        }

        // Forced once the cached count reaches the configured upload count: 50 rows against a
        // setting of 50 gives true, 49 gives false.
        boolean force = curCount >= config.getUploadSettings().getUploadCount();
        onUploadTriggered(moduleId, force);
    }

    protected abstract void onInsertResult(SQLiteDatabase db, T entity, int id);

    protected abstract void onBatchInserted(SQLiteDatabase db, String moduleId, int successCount, List<T> list);

    protected abstract void onUploadTriggered(String moduleId, boolean force);

    /**
     * Sets the deleted column to 1 for the entity's _id. The row stays in the table and in
     * rowCounts until clearDeletedRecords removes it.
     */
    protected void markDeleted(SQLiteDatabase db, String table, T e) {
        ContentValues values = new ContentValues(1);
        values.put("deleted", 1);
        db.update(table, values, "_id =?", new String[]{String.valueOf(e.getId())});
    }

    protected void clearDeletedRecords(SQLiteDatabase db, String table, String moduleId) {
        // Read before the delete so the purged rows can be subtracted: a cached 12 with 3 purged
        // becomes 9.
        int rowCount = getRowCount(moduleId);
        // 删除所有标识为删除的记录
        int delCount = db.delete(table, "deleted =?", new String[]{String.valueOf(1)});
        LogUtil.d(this.tag, "clearDeletedRecords " + delCount);
        if (delCount > 0) {
            this.rowCounts.put(moduleId, rowCount - delCount);
        }
    }

    protected void reportFailure(List<T> list, int code, String msg) {
        // Reports are sent only when a PC connection is present and the list is non-empty, one per
        // entity, keyed by its rid.
        if (PCConnUtil.isConnection() && !EntityStoreUtil.isEmpty(list)) {
            for (T e : list) {
                PCConnUtil.eventReport(e.getRid(), code, msg);
            }
        }
    }

    /**
     * 创建数据库帮助类，由子类实现
     */
    protected abstract P createHelper();
}
