// Stand-in for the host's usage-reporting service client (the engine imports it as
// app.analytics.AnalyticsReporter): logs each report it is handed, with the engine version.
package app.analytics;

import android.os.Bundle;

import app.util.EngineLog;

/**
 * One process-wide reporter. The engine version set by reportEngineVersion goes with every later
 * report.
 */
public final class AnalyticsReporter {
    private static final String TAG = "AnalyticsReporter";
    private static final AnalyticsReporter INSTANCE = new AnalyticsReporter();
    private static volatile String engineVersion = "";

    private AnalyticsReporter() {
    }

    public static AnalyticsReporter getInstance() {
        return INSTANCE;
    }

    public static void reportEngineVersion(String version) {
        engineVersion = version;
        EngineLog.info(TAG, "engine version " + version);
    }

    public void report(Bundle event) {
        EngineLog.info(TAG, "report " + event + " engine " + engineVersion);
    }
}
