// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

import java.net.InetAddress;
import java.util.Date;

public class PlatformEventData {
    public NodeCapabilityType type;
    public Date time;
    public SeverityLevel severity;
    public InetAddress source;
    public String message;

    public PlatformEventData(NodeCapabilityType type, Date time, SeverityLevel severity, InetAddress source,
                             String message) {
        this.type = type;
        this.time = time;
        this.severity = severity;
        this.source = source;
        this.message = message;
    }
}
