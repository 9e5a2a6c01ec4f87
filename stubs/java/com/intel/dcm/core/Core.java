// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.core;

/**
 * The host's core; its configuration reader answers the Java system property of the asked name.
 */
public class Core {

    private static final Core instance = new Core();

    public static class ConfigurationReader {
        public String getProperty(String section, String name, boolean internal) {
            return System.getProperty(name);
        }
    }

    private final ConfigurationReader reader = new ConfigurationReader();

    public static Core getInstance() {
        return instance;
    }

    public ConfigurationReader getConfigurationReader() {
        return reader;
    }
}
