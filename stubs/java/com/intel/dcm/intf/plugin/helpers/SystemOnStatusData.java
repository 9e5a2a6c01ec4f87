// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class SystemOnStatusData {
    public boolean isSystemOn;
    public boolean isLicensed;
}
