// Stand-in for the tracker SDK's SQLCipher helper (com.vivo.vcodeimpl.db.sqlcipher.store.TableHelper):
// one encrypted database with one event table per module, created on demand.
package com.vivo.vcodeimpl.db.sqlcipher.store;

import android.content.Context;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Table names come from module ids, which RuleUtil limits to word characters. getWritableDatabase()
 * returns null when the database cannot be opened.
 */
public class TableHelper extends SQLiteOpenHelper {
    private static final String TAG = RuleUtil.genTag(TableHelper.class);
    private final String password;

    public TableHelper(Context context, String name, String password) {
        super(context, name, null, 1);
        this.password = password;
    }

    public SQLiteDatabase getWritableDatabase() {
        try {
            return getWritableDatabase(password);
        } catch (Exception e) {
            LogUtil.e(TAG, "open db error", e);
            return null;
        }
    }

    public String getTableName(String moduleId) {
        return "event_" + moduleId;
    }

    public boolean isTableExist(SQLiteDatabase db, String table) {
        return DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", table}) > 0;
    }

    public void createTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " event_id TEXT, content TEXT, delay_time INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
    }

    public int getTableCount(SQLiteDatabase db, String table) {
        return (int) DatabaseUtils.queryNumEntries(db, table);
    }

    /**
     * Rows held back by a delay time and not flagged deleted.
     */
    public int getTableReguCount(SQLiteDatabase db, String table) {
        return (int) DatabaseUtils.longForQuery(db, "SELECT count(*) FROM \"" + table
                + "\" WHERE delay_time > ? AND deleted = ?", new String[]{"0", "0"});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Module tables are created on demand by createTable.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
