// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.core;

/**
 * The host's log, written to standard error.
 */
public class PluginLogger {

    public static void error(String message) {
        System.err.println("ERROR " + message);
    }

    public static void warn(String message) {
        System.err.println("WARN " + message);
    }

    public static void dumpException(Throwable t) {
        t.printStackTrace();
    }
}
