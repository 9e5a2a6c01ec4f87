// Stand-in for the Redfish client library, which cannot be had here: a configuration class read by Gson from RedfishConfig.json.
package ni.asynchttplib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

/**
 * One job of a platform: the requests tried for it, in order, and capabilities given without asking.
 */
public class RedfishConfigEntry {
    public RedfishConfigItem[] configItems = new RedfishConfigItem[0];
    public NodeCapabilityType[] hardcodedCapabilities = new NodeCapabilityType[0];

    public RedfishConfigItem[] getConfigItems() {
        return configItems;
    }
}
