/*
 * Hands out DirectoryService instances backed by DirectoryServiceJndiImpl. A default
 * DirectorySimpleConfig and a service built on it are created once when the class loads. Callers
 * get that default, a new service for a given config, or a map of services that is built on the
 * first map request and then cached. Both lookup methods are synchronized on the class and
 * overwrite the shared directoryService field.
 */
package com.jaltatia.cas.directory;

import com.jaltatia.cas.common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public final class DirectoryFactory {

    static final DirectoryConfig CONFIG;
    static final DirectoryService SERVICE;

    static {
        // CONFIG has to be assigned first because SERVICE is constructed from it.
        CONFIG = new DirectorySimpleConfig();
        SERVICE = new DirectoryServiceJndiImpl(CONFIG);
    }

    private static DirectoryService directoryService = SERVICE;
    private static Map<String, DirectoryService> dirServiceMap;

    protected DirectoryFactory() {
    }

    public static DirectoryConfig getDirectoryConfig() {
        return CONFIG;
    }

    public synchronized static DirectoryService getDirectoryService(DirectoryConfig directoryConfig) {

        if (directoryConfig == null) {
            // A null config returns the shared default service; any other config gets a new
            // service on every call, with no reuse.
            directoryService = SERVICE;
        } else {
            directoryService = new DirectoryServiceJndiImpl(directoryConfig);
        }

        return directoryService;
    }

    public synchronized static Map<String, DirectoryService> getDirectoryService(
            Map<String, DirectoryConfig> directoryConfig) {

        // Once the cached map is non-empty it is returned as is and later arguments are ignored.
        // An empty input map leaves the cache empty, so the next call builds it again. A null
        // argument throws NullPointerException while the cache is empty.
        if (!CommonUtils.isMapNullOrEmpty(dirServiceMap)) {
            return dirServiceMap;
        } else {
            dirServiceMap = new HashMap<String, DirectoryService>();
            for (Map.Entry<String, DirectoryConfig> entry : directoryConfig.entrySet()) {
                directoryService = new DirectoryServiceJndiImpl(entry.getValue());
                dirServiceMap.put(entry.getKey(), directoryService);
            }
        }

        return dirServiceMap;
    }
}
