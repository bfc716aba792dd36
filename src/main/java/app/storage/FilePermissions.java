package app.storage;

import android.system.Os;

import app.util.EngineLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

/**
 * Sets the mode bits (e.g. 0775) and, when given (not -1), the owner of a file, like chmod and
 * chown.
 */
public class FilePermissions {
    /**
     * PosixFilePermission is declared from OWNER_READ (0400) down to OTHERS_EXECUTE (0001).
     */
    private static final PosixFilePermission[] BITS = PosixFilePermission.values();

    /**
     * Returns 0 on success and -1 on failure, which is logged.
     */
    public static int setPermissions(String path, int mode, int uid, int gid) {
        try {
            EnumSet<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
            for (int i = 0; i < BITS.length; i++) {
                if ((mode & (0400 >> i)) != 0) {
                    permissions.add(BITS[i]);
                }
            }
            Files.setPosixFilePermissions(Paths.get(path), permissions);
            if (uid != -1 || gid != -1) {
                Os.chown(path, uid, gid);
            }
            return 0;
        } catch (Exception e) {
            EngineLog.warning("FilePermissions", "setPermissions " + path + " fail: " + e);
            return -1;
        }
    }
}
