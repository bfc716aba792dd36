package com.vivo.datashare.sport.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.vivo.datashare.sport.query.stepImpl.IStepProvider;

import app.util.EngineLog;

/**
 * Reads today's steps from the step app's provider (the URI StepObserver watches). Each row has
 * a "date" column (yyyy-MM-dd) and a "step" column; the row for today gives the count, no such
 * row gives 0, and a missing provider or a failed query gives -1.
 */
public class StepQueryManager implements IStepProvider {
    public static final Uri STEP_URI = Uri.parse("content://com.vivo.assistant.step.provider");
    private Context context;

    public StepQueryManager(Context context) {
        this.context = context;
    }

    @Override
    public int queryTodayStep() {
        String today = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
        try (Cursor cursor = context.getContentResolver().query(STEP_URI, null, "date=?", new String[]{today}, null)) {
            if (cursor == null) {
                return -1;
            }
            while (cursor.moveToNext()) {
                StepBean bean = new StepBean(cursor.getInt(cursor.getColumnIndexOrThrow("step")),
                        cursor.getString(cursor.getColumnIndexOrThrow("date")));
                if (TextUtils.equals(today, bean.getDate())) {
                    return bean.getStep();
                }
            }
            return 0;
        } catch (Exception e) {
            EngineLog.warning("StepQueryManager", "queryTodayStep " + e);
            return -1;
        }
    }
}
