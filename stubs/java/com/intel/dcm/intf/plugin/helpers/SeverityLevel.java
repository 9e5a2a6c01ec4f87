// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public enum SeverityLevel {
    CRITICAL, WARNING, INFORMATIVE
}
