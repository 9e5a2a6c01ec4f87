// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
    public int limit;

    public ControlPolicy(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
