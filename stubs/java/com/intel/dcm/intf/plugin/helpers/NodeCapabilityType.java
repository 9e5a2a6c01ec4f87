// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
    POWER, THERMAL, POWER_CONTROL, FAN_EVENT, POWER_SUPPLY_EVENT, POWER_UNIT_EVENT, PROCESSOR_THERMAL_TRIP
}
