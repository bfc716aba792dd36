/*
 * Creates files and chains of directories, applying a permission mode through FilePermissions to
 * each path it creates. createFileWithMode first builds any missing parent directories with
 * mkdirsWithMode, which walks up to the nearest existing ancestor and then creates each level
 * going down. recreateFile deletes an existing file before creating it again. Checked exceptions
 * from file creation escape unchecked through sneakyThrow.
 */
package app.storage;

import app.util.EngineLog;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

public class FileUtil {

    public static void recreateFile(File file) {
        boolean deleted = true;
        if (file.exists()) {
            deleted = file.delete();
        }
        // If the old file could not be deleted, no new file is created and the old one stays.
        if (deleted) {
            createFile(file);
        }
    }

    public static void createFile(File file) {
        // The octal mode 0700 gives the owner read, write and execute permission and gives others
        // none.
        createFileWithMode(file, 0700);
    }

    public static boolean createFileWithMode(File file, int mode) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                mkdirsWithMode(parent, mode);
            }
            try {
                boolean created = file.createNewFile();
                // The mode is applied even when createNewFile returned false because the file
                // already existed.
                FilePermissions.setPermissions(file.getPath(), mode, -1, -1);
                return created;
            } catch (IOException e) {
                throw e;
            }
        } catch (Throwable t) {
            // The IOException escapes without a throws clause, so callers see it as an unchecked
            // exception.
            throw sneakyThrow(t);
        }
    }

    public static boolean mkdirWithMode(File path, int mode) {
        boolean created = path.mkdir();
        // The mode is applied whether or not mkdir succeeded, for example when the directory
        // already existed.
        FilePermissions.setPermissions(path.getPath(), mode, -1, -1);
        return created;
    }

    public static boolean mkdirsWithMode(File path, int mode) {
        boolean success = true;
        try {
            Stack<File> dirs = new Stack<File>();
            File dir = path;
            // we only care about files and folders not existing,
            // if it exists but it's not a directory, mkDir() fails.
            while (dir != null && !dir.exists()) {
                dirs.push(dir);
                dir = dir.getParentFile();
            }
            // Directories are popped top-most first. For a/b/c where only a exists, the stack
            // holds c then b, so b is made before c.
            while (dirs.size() > 0) {
                dir = dirs.pop();
                // The short-circuit skips every later mkdir once one has failed, and the method
                // returns false.
                success = success && mkdirWithMode(dir, mode);
            }
            return success;
        } catch (Exception e) {
            EngineLog.errorWithThrowable("FileUtil", "mkdirs", e);
        }
        return false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
