// Stand-in for the tracker SDK's SQLCipher setup (com.vivo.vcodeimpl.db.sqlcipher.SqlCipherSetup):
// loads SQLCipher's native libraries before the first database is opened.
package com.vivo.vcodeimpl.db.sqlcipher;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Loads once per process.
 */
public final class SqlCipherSetup {
    private static boolean loaded;

    private SqlCipherSetup() {
    }

    public static synchronized void init(Context context) {
        if (!loaded) {
            SQLiteDatabase.loadLibs(context);
            loaded = true;
        }
    }
}
