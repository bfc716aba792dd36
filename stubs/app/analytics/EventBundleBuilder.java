// Stand-in for the host's usage-reporting service client: builds the Bundle that
// AnalyticsReporter.report takes.
package app.analytics;

import android.os.Bundle;

/**
 * Collects one usage event's fields; build() returns them as a new Bundle.
 */
public final class EventBundleBuilder {
    private final Bundle bundle = new Bundle();

    public EventBundleBuilder(int eventType, int version) {
        bundle.putInt("event_type", eventType);
        bundle.putInt("version", version);
    }

    public EventBundleBuilder setEventId(String eventId) {
        bundle.putString("event_id", eventId);
        return this;
    }

    public EventBundleBuilder setEventName(String eventName) {
        bundle.putString("event_name", eventName);
        return this;
    }

    public EventBundleBuilder setPackageName(String packageName) {
        bundle.putString("package_name", packageName);
        return this;
    }

    public EventBundleBuilder setAppId(String appId) {
        bundle.putString("app_id", appId);
        return this;
    }

    public EventBundleBuilder setContent(String content) {
        bundle.putString("content", content);
        return this;
    }

    public Bundle build() {
        return new Bundle(bundle);
    }
}
