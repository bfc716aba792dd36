// Stand-in for the tracker SDK's bean com.vivo.vcode.bean.ModuleInfo: the identity of a module
// that reports through the tracker.
package com.vivo.vcode.bean;

/**
 * Module id, its version code and name, the package that owns it and its type.
 */
public final class ModuleInfo {
    private final String moduleId;
    private final String versionCode;
    private final String versionName;
    private final String packageName;
    private final int type;

    public ModuleInfo(String moduleId, String versionCode, String versionName, String packageName, int type) {
        this.moduleId = moduleId;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.packageName = packageName;
        this.type = type;
    }

    public String getModuleId() {
        return moduleId;
    }

    @Override
    public String toString() {
        return "ModuleInfo{moduleId=" + moduleId + ", version=" + versionCode + "/" + versionName
                + ", package=" + packageName + ", type=" + type + "}";
    }
}
