// Stand-in for the tracker SDK's per-module configuration (com.vivo.vcodeimpl.config.ModuleConfig),
// which its server normally sends: here the default upload settings.
package com.vivo.vcodeimpl.config;

/**
 * A module uploads once this many events are stored.
 */
public final class ModuleConfig {
    private static final int DEFAULT_UPLOAD_COUNT = 50;
    private final String moduleId;
    private final UploadSettings uploadSettings = new UploadSettings(DEFAULT_UPLOAD_COUNT);

    public ModuleConfig(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public UploadSettings getUploadSettings() {
        return uploadSettings;
    }

    /**
     * When a module's stored events are uploaded.
     */
    public static final class UploadSettings {
        private final int uploadCount;

        UploadSettings(int uploadCount) {
            this.uploadCount = uploadCount;
        }

        public int getUploadCount() {
            return uploadCount;
        }
    }
}
