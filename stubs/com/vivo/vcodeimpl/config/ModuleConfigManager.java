// Stand-in for the tracker SDK's registry of module configurations
// (com.vivo.vcodeimpl.config.ModuleConfigManager).
package com.vivo.vcodeimpl.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one configuration per module id; unknown modules have none (null).
 */
public final class ModuleConfigManager {
    private static final ModuleConfigManager INSTANCE = new ModuleConfigManager();
    private final Map<String, ModuleConfig> configs = new ConcurrentHashMap<>();

    private ModuleConfigManager() {
    }

    public static ModuleConfigManager getInstance() {
        return INSTANCE;
    }

    public void addModuleConfig(ModuleConfig config) {
        configs.put(config.getModuleId(), config);
    }

    public ModuleConfig getModuleConfig(String moduleId) {
        return configs.get(moduleId);
    }
}
