// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.configuration;

public enum InternalProperty {
    REDFISH_EVENT_LISTENING_PORT
}
