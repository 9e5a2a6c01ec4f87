// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

import java.util.ArrayList;
import java.util.List;

public class NodeCapabilities {
    public List<NodeCapabilityType> capabilities = new ArrayList<NodeCapabilityType>();

    public void addCapability(NodeCapabilityType type) {
        capabilities.add(type);
    }
}
