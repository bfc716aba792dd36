package font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TypefaceCompatUtil {

    /*
     * Close the passed in {@link Closeable} swallowing the IOException thrown, if any.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
    }

    /**
     * Copy the contents of the file opened by {@code is} to {@code file}.
     * @param file the {@link File} to write to
     * @param is the {@link InputStream} to read from
     * @return true in the case of success, false if the operation could not be completed
     */
    public static boolean writeStreamToFile(File file, InputStream is) {
        // Temporarily permit disk writes under StrictMode.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream os = null;
        try {
            // False truncates any existing content instead of appending.
            os = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int count;
            // A read may fill only part of the buffer, so only count bytes are written. The loop
            // ends when read returns -1.
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: "
                    + e.getMessage());
            return false;
        } finally {
            // os is still null if opening the file threw. closeQuietly accepts null.
            closeQuietly(os);
            // Restored in finally so the relaxed disk-write policy never outlives this call, even
            // on failure.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Copy the raw resource into the provided file.
     * @param file the {@link File} to write to
     * @param res the {@link Resources} to read the source raw resource from
     * @param id the identifier for the raw resource to copy in {@code res}
     * @return true in the case of success, false if the operation could not be completed
     */
    public static boolean writeRawResourceToFile(File file, Resources res, int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            // writeStreamToFile does not close the stream, so it is closed in finally. An
            // exception from openRawResource is not caught here and reaches the caller.
            return writeStreamToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Creates a new empty file with a unique name in the cache directory, or returns null if
     * none could be created.
     */
    public static File createFontTempFile(Context context) {
        // Process and thread ids in the name keep concurrent callers from picking the same name.
        // createNewFile returns false when the name is taken, and the loop then tries the next
        // index.
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        int max = 100;
        for (int i = 0; i < max; ++i) {
            File file = new File(context.getCacheDir(), prefix + i);
            try {
                boolean created = file.createNewFile();
                if (created) {
                    return file;
                }
            } catch (IOException e) {
                // Ignore, keep trying.
            }
        }
        // Reached only after all 100 names were taken or failed.
        return null;
    }

    /**
     * Maps the content behind {@code uri} read-only into memory; returns null on I/O errors.
     */
    public static ByteBuffer mmapFontFile(Context context, CancellationSignal cs, Uri uri) {
        ByteBuffer byteBuffer = null;
        ContentResolver resolver = context.getContentResolver();
        // Closing the descriptor and the channel does not invalidate the mapping, so the buffer is
        // still usable after both are closed.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cs)) {
            if (pfd == null) {
                return null;
            }

            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel fc = fis.getChannel();
                long size = fc.size();
                byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
        return byteBuffer;
    }
}
