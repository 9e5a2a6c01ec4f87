// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Answered once per plug-in call, later and often from another thread: (result, null) on success,
 * (null or partial result, exception) on failure.
 */
public interface NodeCommEventHandler {
    int handleEvent(Object result, Throwable e);
}
