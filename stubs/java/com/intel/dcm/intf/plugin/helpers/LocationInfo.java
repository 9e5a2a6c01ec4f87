// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class LocationInfo {
    public String room;
    public String row;
    public String rack;
    public int rackOffset;
}
