package testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.format.DateFormat;

import com.vivo.datashare.sport.query.StepQueryManager;

import org.robolectric.Robolectric;

import weather.WeatherLoader;

/**
 * Another app's content provider (the weather app's, the step app's) played in tests and the
 * example: it answers every query with one row, or none, of the columns it was given.
 */
public class StandInProvider extends ContentProvider {
    private String[] columns;
    /** The row answered, changeable between queries; null answers no row. */
    public Object[] row;

    /** The weather app's provider: row is city, condition, cur_temp, high_temp, low_temp (text) and icon. */
    public static StandInProvider weather(Object[] row) {
        return register(WeatherLoader.WEATHER_URI, new String[]{"city", "condition", "cur_temp", "high_temp", "low_temp", "icon"}, row);
    }

    /** The step app's provider: today's row with this count (row[1]). */
    public static StandInProvider steps(int count) {
        String today = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
        return register(StepQueryManager.STEP_URI, new String[]{"date", "step"}, new Object[]{today, count});
    }

    /** Registers a provider for the URI's authority that answers these columns and row. */
    private static StandInProvider register(Uri uri, String[] columns, Object[] row) {
        StandInProvider provider = Robolectric.setupContentProvider(StandInProvider.class, uri.getAuthority());
        provider.columns = columns;
        provider.row = row;
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns);
        if (row != null) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
